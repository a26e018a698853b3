package com.am.adlib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

/**
 * Process-wide holder of the banner list and the display sequence. sendStatistics stays false
 * until the full setData runs.
 */
public class AdData {
	private final String TAG = AdData.class.getName();
	private static AdData instance = null;
	private ArrayList<Banner> banners = null;
	private ArrayList<Integer> bannersArray = null;
	private int banners_update_rate;
	private boolean isNew;
	private boolean sendStatistics = false;
	
	/**
	 * get AdData object
	 * @return instance
	 */
	public static synchronized AdData getInstance() {
		if(instance == null) {
			instance = new AdData();
		}
		return instance;
	}
	
	/**
	 * Changes only the update rate and leaves the banners and the sequence untouched.
	 */
	protected void setData(int update_rate) {
		this.banners_update_rate = update_rate;
	}

	/**
	 * set banners data
	 * @param banners ArrayList of Banner
	 * @param update_rate banners update rate 
	 * @param weightSum sum of all banners weight
	 * @param sendStatistics will be server send statistics False or True
	 */
	protected void setData(ArrayList<Banner> banners, int update_rate, 
			int weightSum, boolean sendStatistics) {
		this.isNew = true;
		// sortDown reorders the given list in place and returns that same list.
		this.banners = sortDown(banners);
		// weightSum must equal the sum of the banner weights so that every draw lands on a banner,
		// and it must be positive for nextInt.
		this.bannersArray = createBannersArray(this.banners, weightSum, update_rate);
		this.banners_update_rate = update_rate;
		this.sendStatistics = sendStatistics;
		logInfo();
	}
	
	/**
	 * Prints into log information about banners and array list which is used for displaying banners.
	 */
	private void logInfo() {		
		Log.i(TAG, "banners_update_rate = " + this.banners_update_rate);
		Log.i(TAG, "statistics = " + this.sendStatistics);
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < banners.size(); i++) {
			sb.delete(0, sb.length());
			sb.append(i+1);
			sb.append(" Banner: ");
			sb.append(this.banners.get(i).getCompany());
			sb.append(", refresh = ");
			sb.append(this.banners.get(i).getRefresh_rate());
			sb.append(", weight = ");
			sb.append(this.banners.get(i).getWeight());
			sb.append(", ");
			sb.append(this.banners.get(i).getId());
			Log.i(TAG, sb.toString());
		}
		
		sb.delete(0, sb.length());
		sb.append("Banners Array: ");
		for (int i = 0; i < bannersArray.size(); i++) {
			sb.append(this.bannersArray.get(i));
			sb.append(" ");
		}
		Log.i(TAG, sb.toString());		
	}
	
	/**
	 * Creates array list for displaying banners. Banners are picked at random
	 * by weight until their summed refresh time passes the update time and is
	 * as close to it as possible.
	 * @param banners ArrayList of banners
	 * @param weightSum main weight 
	 * @param banners_update_rate time for updating banners
	 * @return array for displaying banner
	 */
	private ArrayList<Integer> createBannersArray (ArrayList<Banner> banners, 
			int weightSum, int banners_update_rate) {
		int previousSumTime = 0;
		int sumTime = 0;
		int random;
		Random r = new Random();
		ArrayList<Integer> bannersArray = new ArrayList<Integer>();
		
		// Keeps drawing until the summed refresh time passes the update rate, then stops at
		// whichever total is closer. Example: rate 60 with refresh 25 gives sums 25, 50, 75;
		// |60-50|=10 < |60-75|=15, so it stops with 3 entries. Ending needs positive refresh
		// rates.
		while (sumTime <= banners_update_rate || Math.abs((banners_update_rate - previousSumTime)) >= Math.abs((banners_update_rate - sumTime))) {
			previousSumTime = sumTime;
			int i;
			random = r.nextInt(weightSum);
			// Weighted pick. With weights 5, 3, 2 (sum 10), draws 0-4 give 0, 5-7 give 1, and 8-9
			// give 2.
			for (i = 0; i < banners.size(); i++) {
				if (random < banners.get(i).getWeight()) {
					sumTime += banners.get(i).getRefresh_rate();
					break;
				}
				random -= banners.get(i).getWeight();
			}
			bannersArray.add(i);  // add new banner to array
		}
		return bannersArray;  // Return array of banners which will be displayed
	}
	
	/**
	 * Sort down ArrayList of banners by banner weight
	 * @param array ArrayList of banners
	 * @return ArrayList sorted by weight down
	 */
	private ArrayList<Banner> sortDown(ArrayList<Banner> array) {
		int max;
		// Selection sort, descending by weight. It is not stable: of equal weights, the first one
		// found is kept in place. Order does not change the pick odds.
		for (int i = 0; i < array.size(); i++) {
			max = array.get(i).getWeight(); // Set first as max element
			int imax = i; 

			for (int j = i+1; j < array.size(); j++) {
				if (array.get(j).getWeight() > max) {
					max = array.get(j).getWeight();
					imax = j;
				}
			}
			if (i != imax) {
				 Banner tmp = array.get(i);
				 array.set(i, array.get(imax));
				 array.set(imax, tmp);
			}
		}
		
		return array;
	}
	
	/**
	 * if data exists
	 * @return true if data exists otherwise false
	 */
	protected boolean haveData() {
		// Both lists must be non-empty. Ad.resumeBanner falls back to the default banner
		// otherwise.
		if (banners != null && banners.size() > 0 && 
				bannersArray != null && bannersArray.size() > 0) {
			return true;
		} else return false;
	}
	
	protected boolean isNew() {
		return isNew;
	}
	
	protected void setIsNew(boolean value) {
		isNew = value;
	}
	
	/**
	 * Tells will be server send statistics False or True
	 * @return sendStatistics
	 */
	public boolean isSendStatistics() {
		return sendStatistics;
	}
	
	/**
	 * Banners updating rate
	 * @return time for updating
	 */
	protected int getUpdateTime() {
		return banners_update_rate;
	}
	
	/**
	 * get ArrayList of integers for displaying banners
	 * @return banners array
	 */
	protected ArrayList<Integer> getBannersArray() {
		return bannersArray;
	}
	
	/**
	 * Size of array of banners for displaying
	 * @return size
	 */
	protected int getBannersArrayLength() {
		return bannersArray.size();
	}
	
	/**
	 * Return number of banner for displaying in banners ArrayList
	 * @param n number of banner in banners array list
	 * @return banner number
	 */
	protected int getBannerNumber(int n) {
		// Maps a slot in the display sequence to an index in banners.
		return bannersArray.get(n);
	}
	
	/**
	 * Return ArrayList of banners
	 * @return all banners
	 */
	protected ArrayList<Banner> getBanners() {
		return banners;
	}
	
	/**
	 * get some banner
	 * @param n banner number in banners ArrayList
	 * @return banner
	 */
	protected Banner getBanner(int n) {
		return banners.get(n);
	}
	
	/**
	 * get banner text
	 * @param n banner number in banners ArrayList
	 * @return HTML text of banner
	 */
	protected String getText(int n) {
		return banners.get(n).getText();
	}
	
	/**
	 * get banner refresh rate
	 * @param n banner number in banners ArrayList
	 * @return banner refresh rate
	 */
	protected int getRefreshRate(int n) {
		return banners.get(n).getRefresh_rate();
	}
	
	/**
	 * get company name
	 * @param n banner number in banners ArrayList
	 * @return company name 
	 */
	protected String getCompany(int n) {
		return banners.get(n).getCompany();
	}
	
	/**
	 * get banner id
	 * @param n banner number in banners ArrayList
	 * @return banner id
	 */
	protected int getId(int n) {
		return banners.get(n).getId();
	}
}
