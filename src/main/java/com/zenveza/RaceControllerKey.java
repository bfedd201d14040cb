package com.zenveza;

import java.io.Serializable;

/**
 * Primary key of a race_controller row: its id.
 */
public class RaceControllerKey implements Serializable {
	private int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
