/*
 * Callback for an OAuth login; because it is Serializable, an implementation can be passed in an
 * Intent's extras.
 */
package com.chen.example.oauth.tools;

import java.io.Serializable;

/**
 * Told when an OAuth login starts and when it succeeds; from is OauthFactory.FROM_XINLANG or
 * FROM_T_QQ.
 */
public interface OauthListener extends Serializable {
	void succedOauth(int from);

	void startOauth();
}
