/*
 * A serializable pair of an award level and a name, whose toString prints both fields.
 */
package com.jalrevex.math.module;

import java.io.Serializable;

public class AwardEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public int level;
	public String name;
	
	@Override
	public String toString() {
		return "AwardEntity [level=" + level + ", name=" + name + "]";
	}

	
}
