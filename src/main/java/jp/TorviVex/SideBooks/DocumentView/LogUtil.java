package jp.TorviVex.SideBooks.DocumentView;

import android.util.Log;

/**
 * 各種ログの出力に関する設定と処理
 */
public abstract class LogUtil {

	/** ログ出力の可否許可設定変数 */
	public static boolean enabled = true;
	
    /** ベンチマークの開始時刻（ナノ秒） */
    public static long benchmarkStart;

    /** ベンチマークログを取る開始点をセット */
    public static final void startBenchmark() {
  		benchmarkStart = System.nanoTime();
    }

    /** ベンチマークログ出力
     * @param msg Debug log message.
     */
    public static final void logBenchmark(String msg) {
        // Nanoseconds to seconds; e.g. 1,500,000 ns prints as 0.001500s.
        final float seconds = (System.nanoTime() - benchmarkStart) / 1000000000.0f;
        final String time = String.format("%.6f", seconds); 
        logDebugWithTag("BenchMark", time + "s : " + msg);
    }

    /**
     * Writes a debug message to LogCat.
     * @param msg Debug message to write.
     */
    public static final void logDebug(String msg) {
        // Each method logs only when enabled is set and the message is non-null.
        if (LogUtil.enabled && msg != null) {
            Log.d("MyApplication", msg);
        }
    }

    /**
     * TAG指定のログ出力。
     * 
     * @param tag
     * @param message
     */
    public static final void logDebugWithTag(String tag, String message) {
        if (LogUtil.enabled && message != null) {
            Log.d(tag, message);
        }
    }
    
    /**
     * エラーログ書き出し
     * @param msg Message to write.
     */
    public static final void logError(String msg) {
        if (LogUtil.enabled && msg != null) {
            Log.e("MyApplication", msg);
        }
    }

    /**
     * TAG指定のエラーログ出力
     * @param tag
     * @param message
     */
    public static final void logErrorWithTag(String tag, String message) {
        if (LogUtil.enabled && message != null) {
            Log.e(tag, message);
        }
    }

    /**
     * 警告ログ書き出し
     * @param msg Message to write.
     */
    public static final void logWarning(String msg) {
        if (LogUtil.enabled && msg != null) {
            Log.w("MyApplication", msg);
        }
    }	
}
