/*
 * Frames a request as a 4-byte big-endian body length followed by version, sequence, service name,
 * function name, token, payload, cookies and an optional ExtendCodec block. Each variable part
 * carries its own 4-byte length prefix. Encode calls extend.Encode itself first, because the
 * extension's bytes and length are copied into the frame. Decode reads a response with a different
 * layout: version, sequence, code and command, then token and payload, with cookies and extend
 * optional at the tail. It returns 0, -1 for a short or inconsistent frame, or -2 above MAX_BODY.
 * Results go into res-prefixed fields, but Cookies and extend are shared by both directions.
 */
package com.quavebex.netty.codec;

public class MainCodec {
	public int linkId;
	public int luaSeqId;
	public byte[] Bytes;
	public int BodyLength; //不包括自身
	public int MAX_BODY = 1048640;//非法包大小
	public int Version;
	public int Seq;
	public int CookiesBegin;	
	public ExtendCodec extend;
	public String SvnName;
	public int MAX_COOKIES_LEN = 10<<20;// = 10*1048576
	public String FuncName;
	public byte[] Token; //已是byte
	/**
	 * -1 means Decode has not read a cookie length. Decode overwrites it only when at least four
	 * bytes remain after the payload.
	 */
	public int CookiesLength = -1;
	public byte[] Cookies=null;//已是byte
	public byte[] PayLoad; //已是byte
	public byte[] ExtendBytes;
	public int ExtendLength;


	//resp
	public int resVersion;
	public int resCode;
	public int resCmd;
	public int resSeq;
	public int resTokenLength;
	public byte[] resTokens;
	public int resPayLoadLength;
	public int resPayLoadBegin;
	public byte[] resPayLoad;
	public byte[] resExtendBytes;
	public int resExtendLength;
	public int resExtendBytesBegin;
	
	
	public static int Bytes2int(byte[] buf) {
        return buf.length==4?(buf[0]&0xFF)<<24
                    | (buf[1]&0xFF)<<16
                    | (buf[2]&0xFF)<<8
                    | (buf[3]&0xFF):0;
	}
	
   /**
    * Uses the same big-endian order as Bytes2int, so Int2Bytes(258) gives {0,0,1,2} and
    * round-trips.
    */
   public byte [] Int2Bytes(int value){
       byte [] result = new byte[4];
       result[0] = (byte)((value >> 24)&0xFF);
       result[1] = (byte)((value >> 16)&0xFF);
       result[2] = (byte)((value >> 8)&0xFF);
       result[3] = (byte)(value &0xFF);
       return result;
   }
   
    public int Encode(){
		int offset=0;
		
		// Lengths are byte counts in the default charset, so each prefix matches the bytes copied
		// below.
		int svnNameLength = SvnName==null?0:SvnName.getBytes().length;
		
		int functionLength = FuncName==null?0:FuncName.getBytes().length;
		
		int tokenLength = Token==null?0:Token.length;
		
		int payloadLength = PayLoad==null?0:PayLoad.length;
		
		int cookieLength = Cookies==null?0:Cookies.length;
		
		int extendLength = 0;
		if(extend!=null){
			// This call fills extend.Bytes and extend.ExtendBodyLength, and both are copied into
			// the frame further down.
			extendLength = extend.Encode();
		}
		
		// Eight 4-byte fields plus the variable parts: with everything null and no extend, the
		// body is 32 bytes. The leading length field is not counted, so the buffer below is
		// allocated at 36.
		int bodyLength = 4 +4 +4 + svnNameLength + 4	 
		 + functionLength + 4 + tokenLength + 4 + payloadLength
		 + 4 + cookieLength + 4 +extendLength;

		BodyLength = bodyLength;
		
		Bytes = new byte[BodyLength+4];
		//BodyLength
		System.arraycopy(Int2Bytes(bodyLength), 0, Bytes, offset, 4);
		offset +=4;
		//Version
		System.arraycopy(Int2Bytes(Version), 0, Bytes, offset, 4);
		offset +=4;
		//Seq
		System.arraycopy(Int2Bytes(Seq), 0, Bytes, offset, 4);
		offset +=4;
		//SvnName字符串
		if(SvnName!=null){
			System.arraycopy(Int2Bytes(svnNameLength), 0, Bytes, offset, 4);
			offset +=4;	
			byte[] b =SvnName.getBytes();
			System.arraycopy(b, 0, Bytes, offset, b.length);
			offset +=b.length;
		}else{
			System.arraycopy(Int2Bytes(0), 0, Bytes, offset, 4);
			offset +=4;		
		}
		//FuncName字符串
		if(FuncName!=null){
			System.arraycopy(Int2Bytes(functionLength), 0, Bytes, offset, 4);
			offset +=4;
			byte[] b =FuncName.getBytes();
			System.arraycopy(b, 0, Bytes, offset, b.length);
			offset +=b.length;			
		}else{
			System.arraycopy(Int2Bytes(0), 0, Bytes, offset, 4);
			offset +=4;
		}
		//Token
		if(Token!=null){
			System.arraycopy(Int2Bytes(Token.length), 0, Bytes, offset, 4);
			offset +=4;
			System.arraycopy(Token, 0, Bytes, offset, Token.length);
			offset +=Token.length;	
		}else{
			System.arraycopy(Int2Bytes(0), 0, Bytes, offset, 4);
			offset +=4;			
		}
		//PayLoad
		if(PayLoad!=null){
				
			System.arraycopy(Int2Bytes(PayLoad.length), 0, Bytes, offset, 4);
			offset +=4;
			System.arraycopy(PayLoad, 0, Bytes, offset, PayLoad.length);
			offset +=PayLoad.length;
		}else{
			System.arraycopy(Int2Bytes(0), 0, Bytes, offset, 4);
			offset +=4;			
		}	
		
		//Cookies
		if(Cookies!=null){
				
			System.arraycopy(Int2Bytes(Cookies.length), 0, Bytes, offset, 4);
			offset +=4;
			System.arraycopy(Cookies, 0, Bytes, offset, Cookies.length);
			offset +=Cookies.length;
		}else{
			System.arraycopy(Int2Bytes(0), 0, Bytes, offset, 4);
			offset +=4;		
		}	
		
		//Extend
		if(extend!=null){

			// This prefix equals extend.Bytes.length because both come from the same Encode call.
			System.arraycopy(Int2Bytes(extend.ExtendBodyLength), 0, Bytes, offset, 4);
			offset +=4;
			System.arraycopy(extend.Bytes, 0, Bytes, offset, extend.Bytes.length);
			offset +=extend.Bytes.length;	
		}else{
			System.arraycopy(Int2Bytes(0), 0, Bytes, offset, 4);
			offset +=4;		
		}
		 
		return BodyLength;
    }


	//解包
	public int Decode(byte buf[]){
		// A frame needs at least 24 bytes: six 4-byte fields, namely the length, version, seq,
		// code, cmd and token length.
		if(buf.length < 4){
				return -1;
		}
		// -2 marks an oversized buffer, as distinct from a malformed one.
		if(buf.length > MAX_BODY){
			return -2;
		}
		if(buf.length < 24){
			return -1;
		}
		// Copies the input, so the caller may reuse buf after Decode returns.
		Bytes = new byte[buf.length];		
		
		System.arraycopy(buf,0,Bytes,0,buf.length);
			
		// Skips the leading body length; the frame size comes from buf.length instead.
		int offset = 4;
					
		//Version
		byte[] t = new byte[4];
		
		System.arraycopy(Bytes, offset, t, 0, 4);
		resVersion = Bytes2int(t);
		offset+=4;
	
		//resSeq
		System.arraycopy(Bytes, offset, t, 0, 4);
		resSeq = Bytes2int(t);
		offset+=4;
		//resCode
		System.arraycopy(Bytes, offset, t, 0, 4);
		resCode = Bytes2int(t);
		offset+=4;

		//resCmd
		System.arraycopy(Bytes, offset, t, 0, 4);
		resCmd = Bytes2int(t);
		offset+=4;	

		//resToken
		System.arraycopy(Bytes, offset, t, 0, 4);
		resTokenLength = Bytes2int(t);
		offset+=4;	
		// Checking against the bytes left makes a negative or huge length return -1 before
		// anything is allocated.
		if(resTokenLength < 0 || resTokenLength > Bytes.length - offset){
			return -1;
		}
		resTokens = new byte[resTokenLength];
		System.arraycopy(Bytes, offset, resTokens, 0, resTokenLength);
		offset+= resTokenLength;
		
		//resPayLoad
		if(Bytes.length - offset < 4){
			return -1;
		}
		System.arraycopy(Bytes, offset, t, 0, 4);
		resPayLoadLength = Bytes2int(t);
		offset+=4;
		if(resPayLoadLength < 0 || resPayLoadLength > Bytes.length - offset){
			return -1;
		}
		resPayLoadBegin = offset;
		resPayLoad = new byte[resPayLoadLength];
		System.arraycopy(Bytes, resPayLoadBegin, resPayLoad, 0, resPayLoadLength);
		offset += resPayLoadLength;
		
		//不一定有Cookies和Extend后面戴帽为0的预留处理
		
		int remainingLen = buf.length - offset;//剩余长度
		
		//Cookies
		if(remainingLen>=4){
			System.arraycopy(Bytes, offset, t, 0, 4);
			CookiesLength = Bytes2int(t);
			offset+=4;
			
			// A cookie length that is negative, above MAX_COOKIES_LEN or past the end leaves
			// Cookies unchanged. The offset still moves below.
			if(CookiesLength<=MAX_COOKIES_LEN && CookiesLength>=0 && CookiesLength<=buf.length - offset)
			{
				CookiesBegin = offset;
				Cookies = new byte[CookiesLength];
				System.arraycopy(Bytes, CookiesBegin, Cookies, 0, CookiesLength);
			}
			
			if(CookiesLength>0)
			{
				// Clamping keeps offset inside buf. For example, a claimed 100 with only 10 left
				// moves offset to the end, and the extend step is skipped.
				offset+= Math.min(CookiesLength, buf.length - offset);
			}
		}
		
		//Extend
		remainingLen = buf.length - offset;
		if(remainingLen>=4){
			System.arraycopy(Bytes, offset, t, 0, 4);
			resExtendLength = Bytes2int(t);
			offset+=4;
			// Unlike cookies, an extend length past the end fails the whole decode. A zero or
			// negative length clears extend instead.
			if(resExtendLength > buf.length - offset){
				return -1;
			}
			if(resExtendLength >0){
				resExtendBytesBegin=offset;
				resExtendBytes = new byte[resExtendLength];
				extend = new ExtendCodec();
				System.arraycopy(Bytes, resExtendBytesBegin, resExtendBytes, 0, resExtendLength);
				// The nested result is not checked, since ExtendCodec.Decode always returns 0 and
				// reports only through its res fields.
				extend.Decode(resExtendBytes);
			}else{
				extend = null;
			}
		}
		return 0;
	}

}
