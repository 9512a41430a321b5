/*
 * Groups the video and audio decoder settings for a stream. The constructor creates both parts, so
 * the getters return non-null objects unless a setter later stores null.
 */
package android.jiuzhou.dtv.prc;

/**
 * 1. 视频\音频\字幕\pmt按照顺序排列， pmt不是按照顺序排列的，确保要正确，
 * 建议pmt放在后面
 * 
 * 2. 可以随意裁剪这个参数的结构体--- 减少传递设置不需要的信息，但是修改的时候，需要注意1的顺序
 * */

public class PrcDecoderInfo {
	/**
	 * The fields are package-private, so classes in this package can read them without the
	 * getters.
	 */
	PrcVideoParams sVideoParams;
	PrcAudioParams sAudioParams;
	
	public PrcDecoderInfo(){
		sVideoParams = new PrcVideoParams();
		sAudioParams = new PrcAudioParams();
	}

	public PrcVideoParams getsVideoParams() {
		return sVideoParams;
	}

	public void setsVideoParams(PrcVideoParams sVideoParams) {
		this.sVideoParams = sVideoParams;
	}

	public PrcAudioParams getsAudioParams() {
		return sAudioParams;
	}

	public void setsAudioParams(PrcAudioParams sAudioParams) {
		this.sAudioParams = sAudioParams;
	}
	
	
}
