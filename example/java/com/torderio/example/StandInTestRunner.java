/*
 * Extends Robolectric's runner only to call StubServer.startOnce in its constructor, which JUnit
 * runs before any test method of the class.
 */
package com.torderio.example;

import com.torderio.stub.StubServer;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric's runner, starting the stand-in server and broker (stubs/server) once per JVM,
 * outside Robolectric's sandbox, before the first test class runs.
 */
public class StandInTestRunner extends RobolectricTestRunner {

	public StandInTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		StubServer.startOnce();
	}
}
