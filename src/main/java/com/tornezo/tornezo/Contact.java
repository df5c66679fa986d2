/*
 * Plain mutable holder filled by ReloadContacts. id and name come from the contact's first phone
 * row, listPhones gains one entry per number, and international, once set to true, is never reset
 * there.
 */
package com.tornezo.tornezo;

import java.util.List;

/**
 * One phone contact with all its numbers. A section row is a letter header in the contact list.
 */
public class Contact {

	String id;
	String name;
	List<String> listPhones;
	boolean section;
	boolean international;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getListPhones() {
		return listPhones;
	}

	public void setListPhones(List<String> listPhones) {
		this.listPhones = listPhones;
	}

	public boolean isSection() {
		return section;
	}

	public void setSection(boolean section) {
		this.section = section;
	}

	public boolean isInternational() {
		return international;
	}

	public void setInternational(boolean international) {
		this.international = international;
	}
}
