/*
 * Mutable flag recording whether an update runs in the background; false until set.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.models;

public class UpdateContext {
	private boolean backGround;

	public boolean isBackGround() {
		return backGround;
	}

	public void setBackGround(boolean backGround) {
		this.backGround = backGround;
	}
}
