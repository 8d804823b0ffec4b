/*
 * Holds a list of ShowNews entries behind a plain getter and setter.
 */
package com.prilario.app.entity.Show;

import java.util.List;

public class ShowNewsList {
	
	private List<ShowNews> list;

	public List<ShowNews> getList() {
		return list;
	}

	public void setList(List<ShowNews> list) {
		this.list = list;
	}

}
