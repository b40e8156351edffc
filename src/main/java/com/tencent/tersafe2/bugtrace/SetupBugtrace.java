/*
 * Installs itself as the default uncaught-exception handler and chains to whatever handler was
 * there before. On a crash it sends the thread name and the full stack trace to the native side,
 * then passes the exception on so the previous handler still runs.
 */
package com.tencent.tersafe2.bugtrace;

import com.tencent.tersafe2.TssNativeMethod;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Sends the trace of an uncaught exception to the native side, then hands it on. */
public class SetupBugtrace implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler m_previous;

	private SetupBugtrace(Thread.UncaughtExceptionHandler previous) {
		m_previous = previous;
	}

	public static void setupBugtrace() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// The instanceof check keeps repeated setup calls from wrapping the handler around itself.
		if (!(current instanceof SetupBugtrace))
			Thread.setDefaultUncaughtExceptionHandler(new SetupBugtrace(current));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		TssNativeMethod.sendStr("bugtrace:" + thread.getName() + ":" + trace);
		if (m_previous != null)
			m_previous.uncaughtException(thread, ex);
	}
}
