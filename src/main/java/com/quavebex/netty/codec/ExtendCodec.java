/*
 * Serializes an extension block as big-endian fields: a 4-byte service id, three 8-byte longs,
 * then a length-prefixed name and a length-prefixed payload. Encode reads the public request
 * fields and fills Bytes and ExtendBodyLength. Decode reads a buffer into the separate
 * res-prefixed fields, so one instance can hold both directions without one overwriting the other.
 * When the buffer ends early, Decode sets each missing field to zero or empty instead of stopping.
 */
package com.quavebex.netty.codec;

public class ExtendCodec {
	public int SrvId; //服务类型
	public long TableId;
	public long Extend1;
	public long Extend2;
	public String SrvName;
	public byte [] PayLoad;
	public byte [] Bytes;
	public int ExtendBodyLength;

	//resp
	public int resSrvId; //服务类型
	public long resTableId;
	public long resExtend1;
	public long resExtend2;
	private int resSrvNameLength;
	public String resSrvName;
	private int resPayLoadLength;
	public byte [] resPayLoad;
	private int resSvrNameBegin;
	private int resPayLoadBegin;

	
	/**
	 * Decodes exactly four bytes in big-endian order; any other array length yields 0. For
	 * example, {0,0,1,2} gives 258.
	 */
	public int Bytes2int(byte[] buf) {
        return buf.length==4?(buf[0]&0xFF)<<24
                    | (buf[1]&0xFF)<<16
                    | (buf[2]&0xFF)<<8
                    | (buf[3]&0xFF):0;
	}
	/**
	 * Fills the array from the last index backward, so the low byte lands at index 3. The
	 * arithmetic shift does not matter because only four bytes are taken.
	 */
	public byte[] IntToByte(int number) {   
        int temp = number;  
        byte[] b=new byte[4];  
        for (int i = 0; i < b.length; i++) {    
            b[b.length - 1 - i] = (byte) (temp & 0xff);     
            temp = temp >> 8;   // 向右移8位    
        }  
        return b;  
    }	
   /**
    * Byte i takes bits 8*(7-i) and up, so 1L becomes seven zero bytes followed by 1.
    */
   public static byte[] LongToBytes(long n) {
       byte[] b = new byte[8];
       for (int i=0; i<8; i++) {
           b[i] = (byte)(n >> (8*(7-i)) );
       }
       return b;
   }

   /**
    * Reads exactly eight bytes from index 0. Masking with 0xFF stops sign extension from setting
    * the bits already shifted in.
    */
   public static long Bytes2Long(byte[] b) {
       long l = 0;
       for (int i=0; i<8; i++) {
       	l<<= 8;
       	l |= (b[i]&0xFF);
       }
       return l;
   }
	
	//编码
	public int Encode(){
		int offset=0;
		int srvNameLength = SrvName==null?0:SrvName.length();
		int payLoadLength = PayLoad==null?0:PayLoad.length;
		// The fixed part is 4+8+8+8 = 28 bytes plus two 4-byte length prefixes, so an empty name
		// and payload give 36. Encode returns this same value.
		int extendBodyLength = 4 + 8+ 8 + 8 + 4 + srvNameLength +4 + payLoadLength;
		// MainCodec writes this value as the length prefix of the block, so it must match
		// Bytes.length.
		ExtendBodyLength = extendBodyLength;
		Bytes = new byte[extendBodyLength];
		//SrvId
		System.arraycopy(IntToByte(SrvId), 0, Bytes, offset, 4); //4位
		offset += 4;
		//TableId
		System.arraycopy(LongToBytes(TableId), 0, Bytes, offset, 8);//8位
		offset += 8;		
		//Extend1
		System.arraycopy(LongToBytes(Extend1), 0, Bytes, offset, 8);//8位
		offset += 8;		
		//Extend2
		System.arraycopy(LongToBytes(Extend2), 0, Bytes, offset, 8); //8位
		offset += 8;		
		//SrvName
		if(SrvName!=null){
			System.arraycopy(IntToByte(SrvName.length()), 0, Bytes, offset, 4); //4位
			offset += 4;
			byte[] bb = SrvName.getBytes();
			System.arraycopy(bb, 0, Bytes, offset, bb.length);
			offset += bb.length;
		}else{
			// A null name is written as a zero length with no bytes, the same as an empty name.
			System.arraycopy(IntToByte(0), 0, Bytes, offset, 4); //4位
			offset += 4;			
		}
		//PayLoad
		if(PayLoad!=null){
			System.arraycopy(IntToByte(PayLoad.length), 0, Bytes, offset, 4); //4位
			offset += 4;
			System.arraycopy(PayLoad, 0, Bytes, offset, PayLoad.length);
			offset += PayLoad.length;
		}else{
			System.arraycopy(IntToByte(0), 0, Bytes, offset, 4); //4位
			offset += 4;			
		}
		
		return extendBodyLength;
	}
	//解码
	public int Decode(byte [] buf){
		int offset = 0;
		
		// Bytes now refers to the caller's array, not a copy, and all later reads go through it.
		Bytes = buf;
		
		//SrvId		
		byte[] srvIdBytes = new byte[4];
		// offset is still 0 here. Each later fixed field repeats this remaining-length check and
		// is set to 0 when the buffer ends early.
		if(buf.length-offset>=4){
			System.arraycopy(buf, 0, srvIdBytes, 0, 4);
			resSrvId = Bytes2int(srvIdBytes);
			offset+=4;
		}else{
			resSrvId = 0;
		}
	
		//TableId	
		byte[] tableIdBytes = new byte[8];
		if(buf.length-offset>=8)
		{
			System.arraycopy(Bytes, offset, tableIdBytes, 0, 8);
			resTableId = Bytes2Long(tableIdBytes);
			offset+=8;
		}else{
			resTableId=0;
		}
		//Extend1	
		byte[] extend1 = new byte[8];
		if(buf.length-offset>=8)
		{
			System.arraycopy(Bytes, offset, extend1, 0, 8);
			resExtend1 = Bytes2Long(extend1);
			offset+=8;
		}else{
			resExtend1=0;
		}
		//Extend2	
		byte[] extend2 = new byte[8];
		if(buf.length-offset>=8)
		{
			System.arraycopy(Bytes, offset, extend2, 0, 8);
			resExtend2 = Bytes2Long(extend2);
			offset+=8;
		}else{
			resExtend2=0;
		}
	
		//SrvName
		byte[] srvNameLengthBytes = new byte[4];
		if(buf.length-offset>=4)
		{
			System.arraycopy(Bytes, offset, srvNameLengthBytes, 0, 4);
			resSrvNameLength = Bytes2int(srvNameLengthBytes);
			offset+=4;
			// A negative or oversized length empties the name and moves offset to the end. The
			// payload step below then finds no prefix and yields an empty array.
			if(resSrvNameLength>=0 && buf.length-offset>=resSrvNameLength)
			{
				// Uses the platform default charset, as getBytes does in Encode.
				resSrvName = new String(Bytes, offset, resSrvNameLength);
				offset+=resSrvNameLength;
			}else{
				resSrvName="";
				offset = buf.length;
			}	
		}else{
			resSrvName="";
			resSrvNameLength=0;
		}
		
		//PayLoad
		byte[] payLoadLengthBytes = new byte[4];
		if(buf.length-offset>=4)
		{
			System.arraycopy(Bytes, offset, payLoadLengthBytes, 0, 4);
			resPayLoadLength = Bytes2int(payLoadLengthBytes);
			offset+=4;
			if(resPayLoadLength>=0 && buf.length-offset>=resPayLoadLength)
			{
				resPayLoadBegin = offset;
				resPayLoad = new byte[resPayLoadLength];
				System.arraycopy(Bytes, resPayLoadBegin, resPayLoad, 0, resPayLoadLength);
			}else{
				resPayLoad = new byte[0];
			}
		}else{
			resPayLoadLength=0;
			resPayLoad = new byte[resPayLoadLength];			
		}
	
		// Always returns 0, so callers can see short input only through the zeroed or empty res
		// fields.
		return 0;
	}
}
