/*
 * Stand-in for the Facebook SDK 3.x HttpMethod (the served SDK needs a support library no registry
 * here has, and the service cannot be reached): only the members FuseFaceBook calls.
 */
package com.facebook;

public enum HttpMethod {
	GET,
	POST
}
