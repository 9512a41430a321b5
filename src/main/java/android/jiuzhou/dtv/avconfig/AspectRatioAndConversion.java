package android.jiuzhou.dtv.avconfig;

/**
 * Both values are raw ints with no range check.
 */
public class AspectRatioAndConversion {
	/* aspect ratio */
	int nAspectRatio;
	/* conversion */
	int nConversion;
	
}
