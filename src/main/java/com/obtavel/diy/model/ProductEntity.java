/*
 * Describes one part as it is offered for a category and carries it between screens. saveBundle
 * puts the whole object under the key "product" and restore reads it back. For this to work, every
 * field, the parameter list included, must stay serializable.
 */
package com.obtavel.diy.model;

import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One part: its category, id, maker, picture, name, price (an integer string, or "¥..." when
 * shown in a configuration's detail), count and base parameters.
 */
public class ProductEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String KEY = "product";

	/**
	 * price is the value ConfigEntity.getPostStr sends, while priceShow is the text the part list
	 * and detail dialog display.
	 */
	private String subcateId, subcateName, proId, manuId, picSrc, name, price,
			priceShow, num;
	/**
	 * Starts empty, so a part with no parameters shows blank lines in the detail dialog rather
	 * than failing.
	 */
	private ArrayList<String> paramList = new ArrayList<String>();

	/**
	 * The whole part under one key, so it travels in an Intent's extras.
	 */
	public Bundle saveBundle() {
		Bundle bundle = new Bundle();
		bundle.putSerializable(KEY, this);
		return bundle;
	}

	/**
	 * Null when the bundle holds no "product" entry; the cast throws if that key holds another
	 * type.
	 */
	public static ProductEntity restore(Bundle bundle) {
		return (ProductEntity) bundle.getSerializable(KEY);
	}

	public String getSubcateId() {
		return subcateId;
	}

	public void setSubcateId(String subcateId) {
		this.subcateId = subcateId;
	}

	public String getSubcateName() {
		return subcateName;
	}

	public void setSubcateName(String subcateName) {
		this.subcateName = subcateName;
	}

	public String getProId() {
		return proId;
	}

	public void setProId(String proId) {
		this.proId = proId;
	}

	public void setManuId(String manuId) {
		this.manuId = manuId;
	}

	public String getPicSrc() {
		return picSrc;
	}

	public void setPicSrc(String picSrc) {
		this.picSrc = picSrc;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPriceShow() {
		return priceShow;
	}

	public void setPriceShow(String priceShow) {
		this.priceShow = priceShow;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public ArrayList<String> getParamList() {
		return paramList;
	}

	public void setParamList(ArrayList<String> paramList) {
		this.paramList = paramList;
	}
}
