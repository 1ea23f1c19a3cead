/*
 * Dispatches script commands: onScript parses the JSON params, reads func_name and runs the
 * matching branch of one if/else chain that calls Adjust, Facebook, sharing, app and device info,
 * WhatsApp, file, download, UI and process helpers. A branch that sets callbackData has that
 * result sent back under the same callbackId through callJavaScript, which subclasses override to
 * pick the transport; here it goes through NativeBridge. Branches that leave callbackData null
 * send no reply. Any exception in parsing or in a handler is caught and printed, so script then
 * gets no reply either.
 */
package com.garletia.bridge;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.cocos.lib.JsbBridge;
import com.cocos.service.SDKWrapper;
import com.garletia.CocosView;
import com.garletia.adjust.AdjustSDK;
import com.garletia.common.AppInfo;
import com.garletia.common.DeviceInfo;
import com.garletia.common.NativeCommon;
import com.garletia.common.PhotoPicker;
import com.garletia.facebook.FacebookSDK;
import com.garletia.utils.AppUtils;
import com.garletia.utils.Downloader;
import com.garletia.utils.IOUtils;
import com.garletia.utils.SystemShareUtils;
import com.garletia.utils.UpdateUtils;
import com.garletia.utils.ZipUtils;
import com.garletia.whatsapp.WhatsAppSDK;

public class NativeCallback implements JsbBridge.ICallback {

    private static final String TAG = NativeCallback.class.getName();

    /**
     * Javascript to Java
     * js调用java接口
     */
    @Override
    public void onScript(String callbackId, String params) {
        Log.d(TAG, "onScript funcId = " + callbackId + ", jsonData = " + params);
        // Empty params become {} so parsing yields an object, and the missing func_name then ends
        // the call quietly.
        if (TextUtils.isEmpty(params)) {
            params = "{}";
        }
        try {
            JSONObject json = JSONObject.parseObject(params);
            String command = json.getString("func_name");
            // A request without func_name is ignored with no reply.
            if (TextUtils.isEmpty(command)) {
                return;
            }

            // JS回调
            String callbackData = null;

            // AIHelp相关，不做处理
            if("initAIHelp".equals(command)){
            }else if("showAIHelp".equals(command)){
            }else if("updateAIHelpUserInfo".equals(command)){
            }
            // Adjust相关
            else if ("getAttribution".equals(command)) {
                // The reply is the attribution JSON text, or "{}" while none is known.
                callbackData = AdjustSDK.get().getAttribution();
            } else if ("trackEvent".equals(command)) {
                // The whole request is passed, so the event fields (event_name, amount, currency,
                // order_id, callback_params, partner_params, callback_id) sit beside func_name at
                // the top level.
                AdjustSDK.get().trackEvent(json);
            }

            // Facebook相关
            else if ("initFacebook".equals(command)) {
                // 不做处理
            } else if ("loginFacebook".equals(command)) {
                FacebookSDK.get().login();
            } else if ("shareLinkByFacebook".equals(command)) {
                FacebookSDK.get().shareLinkContent(json);
            } else if ("getFacebookToken".equals(command)) {
                callbackData = FacebookSDK.get().getToken();
            } else if ("getFacebookUserId".equals(command)) {
                // String.valueOf always yields a non-null string, so these commands always get a
                // reply, even when the value is absent (the text "null").
                callbackData = String.valueOf(FacebookSDK.get().getUserId());
            } else if ("isFacebookLogin".equals(command)) {
                callbackData = String.valueOf(FacebookSDK.get().isLoggedIn());
            }

            // 系统分享相关
            else if ("shareTextToApp".equals(command)) {
                callbackData = SystemShareUtils.shareTextToSystem(json);
            } else if ("shareTextBySystem".equals(command)) {
                callbackData = SystemShareUtils.shareText(json);
            } else if ("shareImageBySystem".equals(command)) {
                callbackData = SystemShareUtils.shareImage(json);
            }

            // 设备信息
            else if ("getAppName".equals(command)) {
                callbackData = AppInfo.getAppName();
            } else if ("getPackageName".equals(command)) {
                callbackData = AppInfo.getPackageName();
            } else if ("getVersionName".equals(command)) {
                callbackData = AppInfo.getVersionName();
            } else if ("getVersionCode".equals(command)) {
                // Numeric values are sent back as their decimal text, e.g. 42 becomes "42".
                callbackData = String.valueOf(AppInfo.getVersionCode());
            } else if ("getBatteryLevel".equals(command)) {
                callbackData = String.valueOf(DeviceInfo.getBatteryLevel());
            } else if ("getNetworkType".equals(command)) {
                callbackData = DeviceInfo.getNetworkType();
            } else if ("getAndroidId".equals(command)) {
                callbackData = DeviceInfo.getAndroidId();
            } else if ("getGaid".equals(command)) {
                callbackData = DeviceInfo.getGAID();
            } else if ("getIdentifier".equals(command)) {
                callbackData = DeviceInfo.getIdentifier();
            } else if ("getDeviceManufacturer".equals(command)) {
                callbackData = DeviceInfo.getDeviceManufacturer();
            } else if ("getDeviceModel".equals(command)) {
                callbackData = DeviceInfo.getDeviceModel();
            } else if ("getDeviceName".equals(command)) {
                callbackData = DeviceInfo.getDeviceName();
            } else if ("getDeviceBrand".equals(command)) {
                callbackData = DeviceInfo.getDeviceBrand();
            } else if ("getDeviceSDK".equals(command)) {
                callbackData = String.valueOf(DeviceInfo.getDeviceSDK());
            } else if ("getDeviceAndroidVersion".equals(command)) {
                callbackData = DeviceInfo.getDeviceAndroidVersion();
            } else if ("getDeviceDefaultLanguage".equals(command)) {
                callbackData = DeviceInfo.getDeviceDefaultLanguage();
            }

            // WhatsApp相关
            else if ("shareTextByWhatsApp".equals(command)) {
                callbackData = WhatsAppSDK.shareText(json);
            } else if ("shareImageByWhatsApp".equals(command)) {
                callbackData = WhatsAppSDK.shareImage(json);
            }

            // Native相关
            else if ("goToAppSetting".equals(command)) {
                callbackData = NativeCommon.gotoAppSetting();
            } else if ("isAppInstalled".equals(command)) {
                callbackData = NativeCommon.isAppInstalled(json);
            } else if ("getExternalDir".equals(command)) {
                // The file commands pass the whole request to IOUtils and reply with the string
                // each helper returns.
                callbackData = IOUtils.getExternalDir(json);
            } else if ("getPrivateDir".equals(command)) {
                callbackData = IOUtils.getPrivateDir(json);
            } else if ("readFileContent".equals(command)) {
                callbackData = IOUtils.readFileContent(json);
            } else if ("writeFileContent".equals(command)) {
                callbackData = IOUtils.writeFileContent(json);
            } else if ("assetsToFile".equals(command)) {
                callbackData = IOUtils.assetsToFile(json);
            } else if("isFileExists".equals(command)){
                callbackData = IOUtils.isFileExists(json);
            } else if("isPathExists".equals(command)){
                callbackData = IOUtils.isPathExists(json);
            } else if("createDirectory".equals(command)){
                callbackData = IOUtils.createDirectory(json);
            } else if("removeDirectory".equals(command)){
                callbackData = IOUtils.removeDirectory(json);
            } else if("removeFile".equals(command)){
                callbackData = IOUtils.removeFile(json);
            } else if("moveFile".equals(command)){
                callbackData = IOUtils.moveFile(json);
            } else if("copyFile".equals(command)){
                callbackData = IOUtils.copyFile(json);
            } else if ("downloadFile".equals(command)) {
                // downloadFile and downloadFile2 make the same call and send no reply from here.
                Downloader.downloadFile(json);
            } else if ("downloadFile2".equals(command)) {
                Downloader.downloadFile(json);
            } else if ("unzipFile".equals(command)) {
                callbackData = ZipUtils.unzip(json);
            } else if("parseDiffTxt".equals(command)){
                callbackData = UpdateUtils.parseDiffTxt(json);
            } else if ("openURL".equals(command)) {
                NativeCommon.openURL(json);
            } else if ("setClipboard".equals(command)) {
                // A missing content key passes null to the clipboard helper.
                NativeCommon.setClipboard(json.getString("content"));
            } else if ("getClipboard".equals(command)) {
                callbackData = NativeCommon.getClipboard();
            } else if ("vibrate".equals(command)) {
                NativeCommon.vibrate(json.getInteger("milliseconds"));
            } else if ("showToast".equals(command)) {
                // Toasts always use the short duration.
                NativeCommon.showToast(json.getString("content"), Toast.LENGTH_SHORT);
            } else if ("showDialog".equals(command)) {
                NativeCommon.showDialog(
                        json.getString("title"),
                        json.getString("content"),
                        json.getString("okText"),
                        json.getString("cancelText")
                );
            } else if ("getLanguage".equals(command)) {
                callbackData = NativeCommon.getLanguage();
            } else if ("getCountry".equals(command)) {
                callbackData = NativeCommon.getCountry();
            } else if ("selectPicture".equals(command)) {
                PhotoPicker.get().selectPicture(json);
            } else if ("uploadPicture".equals(command)) {
                PhotoPicker.get().uploadPicture(json);
            } else if ("getSimInfo".equals(command)) {
                // The SIM query uses the activity currently held by SDKWrapper.
                callbackData = DeviceInfo.getSimInfo(SDKWrapper.shared().getActivity());
            } else if ("reloadWebView".equals(command)) {
                CocosView.get().reload();
            } else if ("forceReloadWebView".equals(command)) {
                CocosView.get().forceReload();
            } else if ("clearWebViewCache".equals(command)) {
                try {
                    // getIntValue gives 0 when the key is absent, so files are cleared only for
                    // exactly 1: {"isCleanFiles":1} passes true, {} passes false.
                    int isCleanFiles = json.getIntValue("isCleanFiles");
                    CocosView.get().clearCache(isCleanFiles == 1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if ("restartApp".equals(command)) {
                Context ctx = SDKWrapper.shared().getActivity().getBaseContext();
                // If the package has no launch intent, i is null, the next line throws, the outer
                // catch prints it, and the process is not killed.
                Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The relaunch is started before the process kills itself, so the fresh launch
                // runs in a new process; CLEAR_TOP drops activities above the launch activity.
                ctx.startActivity(i);

                android.os.Process.killProcess(android.os.Process.myPid());
            } else if ("exitApp".equals(command)) {
                try {
                    // Ends the VM, so no reply is ever sent for this command.
                    System.exit(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if ("changeScreen".equals(command)) {
                // screenCode arrives as text and is parsed here; "1" becomes 1, while a missing or
                // non-numeric value throws and is caught by the outer handler.
                String screenCode = json.getString("screenCode");
                AppUtils.changeScreen(SDKWrapper.shared().getActivity(), Integer.parseInt(screenCode));
            }
            // The reply carries the original callbackId so script can match it to its request.
            if (callbackData != null) {
                callJavaScript(callbackId, command, callbackData);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Default transport for replies; JsCallback overrides this to answer through the WebView.
     */
    public void callJavaScript(String callbackId, String command, String params) {
        NativeBridge.callJavaScript(callbackId, command, params);
    }
}
