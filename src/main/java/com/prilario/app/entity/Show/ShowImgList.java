/*
 * Holds a list of ShowImg entries behind a plain getter and setter.
 */
package com.prilario.app.entity.Show;

import java.util.List;

public class ShowImgList {
	
	private List<ShowImg> list;

	public List<ShowImg> getList() {
		return list;
	}

	public void setList(List<ShowImg> list) {
		this.list = list;
	}

}
