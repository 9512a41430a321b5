/*
 * Integer codes for how the screen changes during a channel switch. JZ_ZAP_END equals their count,
 * so valid codes run from 0 to 4.
 */
package android.jiuzhou.dtv.prc;

public class PrcZappingEffect {
	
	public static final int JZ_ZAP_BLANK = 0;   // 直接黑屏方式换台
	public static final int JZ_ZAP_IFRAME = 1;	// I帧方式换台
	public static final int JZ_ZAP_FADE_IN = 2;	// 逐渐显示方式换台
	public static final int JZ_ZAP_FADE_OUT = 3;	// 逐渐消失方式换台
	public static final int JZ_ZAP_FLY = 4;	// 类似飞机换台的黑屏方式
	public static final int JZ_ZAP_END = 5;	//end
}
