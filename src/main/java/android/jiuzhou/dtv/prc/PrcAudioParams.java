/*
 * Carries a single int audio frequency, zero until set, through its getter and setter.
 */
package android.jiuzhou.dtv.prc;

public class PrcAudioParams {
	private int AudioFrequency;
	//声道 0是立体声 1是左声道 2是右声道
	
	public int getAudioFrequency() {
		return AudioFrequency;
	}
	public void setAudioFrequency(int audioFrequency) {
		AudioFrequency = audioFrequency;
	}

}
