/*
 * Parses a playlist URL on a new thread for each call and hands the parsed playlist, or the
 * IOException, back to that call's CompleteListener through a Handler. onStart runs synchronously
 * on the calling thread before the parse thread starts, while onComplete and onError run on the
 * handler's thread. A single shared instance is used.
 */
package cn.zalnevik.download2;

import android.os.Handler;
import android.os.Message;

import cn.zalnevik.hls.callback.CompleteListener;
import cn.zalnevik.hls.callback.M3u8Playlist;
import cn.zalnevik.hls.format.M3u8Utils;

import java.io.IOException;

public class M3u8Loader {
    private static M3u8Loader instance;

    private M3u8Loader() {
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // obj holds the caller's listener and its result, so overlapping loads each reach their
            // own caller.
            Object[] pair = (Object[]) message.obj;
            CompleteListener callback = (CompleteListener) pair[0];
            switch (message.what) {
                case 1102:
                    callback.onComplete((M3u8Playlist) pair[1]);
                    break;
                case 1101:
                    callback.onError((Throwable) pair[1]);
                    break;
            }
        }
    };

    /**
     * Lazy creation under the class lock. The Handler is built with the instance, so the thread of
     * the first getInstance call decides where results are delivered.
     */
    public static M3u8Loader getInstance() {
        synchronized (M3u8Loader.class) {
            if (instance == null) {
                instance = new M3u8Loader();
            }
        }

        return instance;
    }

    private void notifySuccess(CompleteListener callback, M3u8Playlist playlist) {
        Message message = handler.obtainMessage();
        message.obj = new Object[]{callback, playlist};
        message.what = 1102;
        handler.sendMessage(message);
    }

    private void notifyError(CompleteListener callback, Throwable throwable) {
        Message message = handler.obtainMessage();
        message.obj = new Object[]{callback, throwable};
        message.what = 1101;
        handler.sendMessage(message);
    }

    /**
     * The lock covers only onStart and starting the thread; parsing runs outside it, so loads can
     * overlap. Only IOException is routed to onError.
     */
    public synchronized void loadPlaylist(final String url, final CompleteListener completeListener) {
        completeListener.onStart();
        new Thread() {
            @Override
            public void run() {
                try {
                    M3u8Playlist playlist = M3u8Utils.parsePlaylist(url);
                    notifySuccess(completeListener, playlist);
                } catch (IOException e) {
                    notifyError(completeListener, e);
                }
            }
        }.start();
    }
}
