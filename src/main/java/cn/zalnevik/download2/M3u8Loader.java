package cn.zalnevik.download2;

import android.os.Handler;
import android.os.Message;

import cn.zalnevik.hls.callback.CompleteListener;
import cn.zalnevik.hls.callback.M3u8Playlist;
import cn.zalnevik.hls.format.M3u8Utils;

import java.io.IOException;

public class M3u8Loader {
    private static M3u8Loader instance;

    private CompleteListener callback;

    private M3u8Loader() {
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1102:
                    callback.onComplete((M3u8Playlist) message.obj);
                    break;
                case 1101:
                    callback.onError((Throwable) message.obj);
                    break;
            }
        }
    };

    public static M3u8Loader getInstance() {
        synchronized (M3u8Loader.class) {
            if (instance == null) {
                instance = new M3u8Loader();
            }
        }

        return instance;
    }

    private void notifySuccess(M3u8Playlist playlist) {
        Message message = handler.obtainMessage();
        message.obj = playlist;
        message.what = 1102;
        handler.sendMessage(message);
    }

    private void notifyError(Throwable throwable) {
        Message message = handler.obtainMessage();
        message.obj = throwable;
        message.what = 1101;
        handler.sendMessage(message);
    }

    public synchronized void loadPlaylist(final String url, CompleteListener completeListener) {
        this.callback = completeListener;
        completeListener.onStart();
        new Thread() {
            @Override
            public void run() {
                try {
                    M3u8Playlist playlist = M3u8Utils.parsePlaylist(url);
                    notifySuccess(playlist);
                } catch (IOException e) {
                    notifyError(e);
                }
            }
        }.start();
    }
}
