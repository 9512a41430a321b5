package android.jiuzhou.dtv.avconfig;

/** 
 * Video output device.
 */
public enum VoutDev
{
    JzVoutDEV_CVBS,        			/// <composite video
    JzVoutDEV_SVIDEO,        			/// <s video
    JzVoutDEV_COMPONENT,      			/// <component
    JzVoutDEV_HDMI,        			/// <hdmi
    JzVoutDEV_VGA,			 		///<VGA
    JzVoutDEV_END,            			/// <end
}
