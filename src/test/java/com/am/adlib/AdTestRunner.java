package com.am.adlib;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with the library's HTTP client (httpclient and httpcore) taken from the class path
 * and not from android-all, whose few org.apache.http classes, such as its SSLSocketFactory,
 * don't fit the client's https connections.
 */
public class AdTestRunner extends RobolectricTestRunner {
	public AdTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The trailing dot also matches subpackages such as org.apache.http.conn.ssl, because the
		// match is by class-name prefix.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.build();
	}
}
