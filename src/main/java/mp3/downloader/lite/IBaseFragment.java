/*
 * Declares two no-argument callbacks that both fragments implement, each with empty bodies.
 */
package mp3.downloader.lite;

public interface IBaseFragment {

	public void onUpdate();
	public void onReset();
	
}
