/*
 * Models one configuration of chosen parts and moves it around in three forms. Java-serialized
 * bytes are used for storage, a Bundle under the key "config" passes it between screens, and a
 * semicolon-joined post string is sent when publishing. Every form carries the whole object graph,
 * so ProductEntity must stay Serializable. With serialVersionUID fixed at 1, added fields keep old
 * bytes readable, but changing a field's type makes deserialize fail and return null.
 */
package com.obtavel.diy.model;

import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * One configuration: published (fetched by id) or local (kept whole in the database).
 */
public class ConfigEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String KEY = "config";

	/**
	 * All values are kept as strings as received; none of them is parsed here.
	 */
	private String id, title, time, price, cateId, cateName, userId, diyNum,
			detail;
	/**
	 * Defaults to false, so an entity counts as published unless setLocal(true) is called.
	 */
	private boolean local = false;
	/**
	 * Starts empty rather than null, so getPostStr on a fresh entity returns an empty string.
	 */
	private ArrayList<ProductEntity> productList = new ArrayList<ProductEntity>();

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	/**
	 * Returns null if writing fails, for example with NotSerializableException, which is an
	 * IOException. The stream is closed before toByteArray so that all buffered data has reached
	 * bos.
	 */
	public static byte[] serialize(ConfigEntity config) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(config);
			oos.close();
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Any failure is caught and gives null, including bad bytes, an unknown class or a
	 * ClassCastException from the cast.
	 */
	public static ConfigEntity deserialize(byte[] data) {
		try {
			ObjectInputStream ois = new ObjectInputStream(
					new ByteArrayInputStream(data));
			return (ConfigEntity) ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The whole entity, its parts and local flag included, under the key "config" that
	 * PublishActivity reads with getSerializableExtra.
	 */
	public Bundle saveBundle() {
		Bundle bundle = new Bundle();
		bundle.putSerializable(KEY, this);
		return bundle;
	}

	/**
	 * Returns null when the bundle has no "config" entry; if that key holds another type, the cast
	 * throws.
	 */
	public static ConfigEntity restore(Bundle bundle) {
		return (ConfigEntity) bundle.getSerializable(KEY);
	}

	/**
	 * The chosen parts as "subcateId,proId,count,price" joined by ";", the body of a publish.
	 */
	public String getPostStr() {
		// Example: parts (subcate 5, part 12, count 1, price 300) and (subcate 7, part 40, count
		// 2, price 150) give "5,12,1,300;7,40,2,150". A separator goes before every entry but the
		// first, and an empty list gives an empty string.
		StringBuilder sb = new StringBuilder();
		for (ProductEntity p : productList) {
			if (sb.length() > 0)
				sb.append(";");
			sb.append(p.getSubcateId()).append(",").append(p.getProId())
					.append(",").append(p.getNum()).append(",")
					.append(p.getPrice());
		}
		return sb.toString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getCateId() {
		return cateId;
	}

	public void setCateId(String cateId) {
		this.cateId = cateId;
	}

	public String getCateName() {
		return cateName;
	}

	public void setCateName(String cateName) {
		this.cateName = cateName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDiyNum() {
		return diyNum;
	}

	public void setDiyNum(String diyNum) {
		this.diyNum = diyNum;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public ArrayList<ProductEntity> getProductList() {
		return productList;
	}

	public void setProductList(ArrayList<ProductEntity> productList) {
		this.productList = productList;
	}
}
