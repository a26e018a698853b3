package com.am.adlib;

public class Banner {
	private int id;
	private int refresh_rate;
	private String text;
	private String company;
	private int weight;

	protected Banner() {}

	/**
	 * get code's text of the banner
	 * @return text banner's code text
	 */
	protected String getText() {
		return text;
	}
	
	/**
	 * Set code's text of the banner
	 * @param text banner's code
	 */
	protected void setText(String text) {
		this.text = text;
	}
	
	/**
	 * get company's name of the banner
	 * @return company company's name 
	 */
	protected String getCompany() {
		return company;
	}
	
	/**
	 * set company's name of the banner
	 * @param company company's name 
	 */
	protected void setCompany(String company) {
		this.company = company;
	}
	
	/**
	 * refresh rate of the banner
	 * @return refresh rate of banner
	 */
	protected int getRefresh_rate() {
		return refresh_rate;
	}
	
	/**
	 * set refresh rate of the banner
	 * @param refresh_rate refresh rate of banner
	 */
	protected void setRefresh_rate(int refresh_rate) {
		this.refresh_rate = refresh_rate;
	}
	
	/**
	 * get weight of the banner
	 * @return weight weight of banner
	 */
	protected int getWeight() {
		return weight;
	}
	
	/**
	 * set weight of the banner
	 * @param weight weight of banner
	 */
	protected void setWeight(int weight) {
		this.weight = weight;
	}
	
	/**
	 * banner's id
	 * @return banner's id
	 */
	protected int getId() {
		return id;
	}
	
	/**
	 * banner's id
	 * @param id - banner's id
	 */
	protected void setId(int id) {
		this.id = id;
	}
}
