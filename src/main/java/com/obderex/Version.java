/*
 * Groups the release, build time, revision and version identifiers as public string constants.
 */
package com.obderex;

public class Version {
	public static final String RELEASE = "";
	public static final String BUILD_TIME = "";
	public static final String REVISION = "";
	public static final String VERSION = "";
}
