/*
 * Fragment that relays its lifecycle to a single Listener. Every stop is reported. A resume is
 * reported only if a stop came before it, so the first resume after creation stays silent.
 * Destruction is always forwarded when a listener is set.
 */
package cn.zalnevik.download;

import android.app.Fragment;
import android.os.Bundle;

public class DownloadFragment extends Fragment {

    public interface Listener{
        void onDestroyed();
        void onStopped();
        void onResumed();
    }

    /**
     * Set in onStop and cleared in onResume. It tells a return from a stop apart from the first
     * resume.
     */
    private volatile boolean paused = false;

    private Listener listener;

    /**
     * Stores the url in the fragment arguments under the key "url".
     */
    public static DownloadFragment newInstance(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        DownloadFragment fragment = new DownloadFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * May stay null; each callback checks for it before calling.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listener!=null){
            listener.onDestroyed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        //只在停止后重新显示时通知
        if (paused && listener!=null){
            listener.onResumed();
        }
        paused = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (listener!=null){
            listener.onStopped();
        }
        paused = true;
    }

}
