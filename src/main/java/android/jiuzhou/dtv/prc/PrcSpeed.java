/*
 * Pairs each trick-play speed with an integer code and a display label such as "-4X", with lookups
 * from either one back to the constant. The codes run from 0 to 18 in declaration order.
 */
package android.jiuzhou.dtv.prc;

public enum PrcSpeed 
{
   JZ_PLAY_NORMAL(0,""),  //正常播放

   JZ_PLAY_FW_1_2X(1,"1/2X"),//快进播放1/2倍速
   JZ_PLAY_FW_1_4X(2,"1/4X"),//快进播放1/4倍速
   JZ_PLAY_FW_1_8X(3,"1/8X"),//快进播放1/8倍速
   JZ_PLAY_FW_2X(4,"2X"),	   //快进播放2倍速
   JZ_PLAY_FW_4X(5,"4X"),	   //快进播放4倍速
   JZ_PLAY_FW_8X(6,"8X"),	   //快进播放8倍速
   JZ_PLAY_FW_16X(7,"16X"),  //快进播放16倍速
   JZ_PLAY_FW_32X(8,"32X"),  //快进播放32倍速
   
   JZ_PLAY_REV_1_2X(9,"-1/2X"),		  //快退播放-1/2倍速
   JZ_PLAY_REV_1_4X(10,"-1/4X"),	  //快退播放-1/4倍速
   JZ_PLAY_REV_1_8X(11,"-1/8X"),	  //快退播放-1/8倍速
   JZ_PLAY_REV_1X(12,"-1X"),		  //快退播放-1倍速
   JZ_PLAY_REV_2X(13,"-2X"),		  //快退播放-2倍速
   JZ_PLAY_REV_4X(14,"-4X"),		  //快退播放-4倍速
   JZ_PLAY_REV_8X(15,"-8X"),		  //快退播放-8倍速
   JZ_PLAY_REV_16X(16,"-16X"),		  //快退播放-16倍速
   JZ_PLAY_REV_32X(17,"-32X"),		  //快退播放-32倍速 
   
   JZ_PLAY_SPEED_0X(18,"");		         //播放暂停
   
   private final int mnPlaySpeed;
   private final String mStrPlaySpeed;
   private PrcSpeed(int nPlaySpeed,String strPlaySpeed)
   {
	   this.mnPlaySpeed = nPlaySpeed;
	   this.mStrPlaySpeed = strPlaySpeed;
   }
   public String getPlaySpeedString()
   {
	   return this.mStrPlaySpeed;
   }
   public int getPlaySpeedInt()
   {
	   return this.mnPlaySpeed;
   }
   /**
    * Overloads the built-in valueOf(String) and indexes by declaration position, which here equals
    * the code. For 0 to 18 it agrees with findByInt, but out of range it throws instead of falling
    * back.
    */
   public static PrcSpeed valueOf(int ordinal)
   {
       if (ordinal < 0 || ordinal >= values().length) {
	       throw new IndexOutOfBoundsException("Invalid ordinal");
	   }
	   return values()[ordinal];
   }
   /**
    * Returns the first exact match. JZ_PLAY_NORMAL and JZ_PLAY_SPEED_0X both have "", so "" yields
    * JZ_PLAY_NORMAL and the pause speed cannot be found by label. A null or unknown label also
    * yields JZ_PLAY_NORMAL; for example, "-4X" gives JZ_PLAY_REV_4X, code 14.
    */
   public static PrcSpeed findByString(String strPlaySpeed)
   {
	   for(int i=0;i<values().length;i++)
	   {
		   if(values()[i].getPlaySpeedString().equals(strPlaySpeed))
		   {
			   return values()[i];
		   }
	   }
	   return values()[0];
   }
   /**
    * An unknown code, such as 19 or -1, falls back to JZ_PLAY_NORMAL rather than throwing.
    */
   public static PrcSpeed findByInt(int nPlaySpeed)
   {
	   for(int i=0;i<values().length;i++)
	   {
		   if(values()[i].getPlaySpeedInt()==nPlaySpeed)
		   {
			   return values()[i];
		   }
	   }
	   return values()[0];
   }
}
