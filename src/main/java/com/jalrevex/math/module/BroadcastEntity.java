/*
 * A serializable holder whose title, desc, url, imgUrl and boxed Long id are all public and
 * mutable.
 */
package com.jalrevex.math.module;

import java.io.Serializable;

public class BroadcastEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	public String title;
	public String desc;
	public String url;
	public String imgUrl;
	public Long id;
}
