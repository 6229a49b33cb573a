package com.cyvivik.simpleStat;

import java.util.ArrayList;
import java.util.Collections;

/**
* Statistcis object for continuous statistics (like quotation, size, weight..)
* @see DiscreteStatistics for non-continuous statistics (sex, religion, professions...)
**/
public class ContinuousStatistic {
	
	/**
	* The data we are performing our statistics on.
	* It is retrieved in the constructor
	**/
	private ArrayList<Float> data;
	
	/**
	* @param d The ArrayList of floats you want to perform your statistics on
	**/
	public ContinuousStatistic(ArrayList<Float> d) {
		// The list is kept by reference, so later changes made through the caller's list show up
		// in every result.
		this.data = d;
	}
	
	/**
	* Only use this constructor if you want to fill 'data' inside your methods
	**/
	public ContinuousStatistic() {
		this.data = new ArrayList<Float>();
	}
	
	/**
	* if the values returned are incoherent, check "data" field isn't empty.
	**/
	public float getAvg() {
		float avg = 0;
		// Guards the division below; an empty list returns 0.
		if(this.data.size() != 0) {
			for(int i = 0 ; i < this.data.size() ; i++) {
				avg += this.data.get(i);
			}
			// For {2, 3, 7} the sum is 12, and 12 / 3 gives 4.
			avg /= this.data.size();
		}
		return avg;
	}
	
	public float max() {
		float max = this.data.isEmpty() ? 0 : this.data.get(0);
		for(int i = 0 ; i < this.data.size() ; i++) {
			if(this.data.get(i) >= max) {
				max = this.data.get(i);
			}
		}
		return max;
	}
	
	public float min() {
		float min = this.data.isEmpty() ? 0 : this.data.get(0);
		for(int i = 0 ; i < this.data.size() ; i++) {
			if(this.data.get(i) <= min) {
				min = this.data.get(i);
			}
		}
		return min;
	}
	
	public int getOccurrence(float value) {
		int occ = 0;
		for(int i = 0 ; i < this.data.size() ; i++) {
			// Exact float equality, so values that differ only by rounding are counted apart.
			if(this.data.get(i) == value) {
				occ++;
			}
		}
		return occ;
	}
	
	/**
	* Returns the 'mod' value. 'mod' is the number which has the biggest number of occurrences inside this.data
	**/
	public float getMod() {
		float mod = 0;
		int maxCount = 0;
		for(int i = 0 ; i < this.data.size() ; i++) {
			// Each element rescans the whole list, so cost grows with the square of its size; an
			// empty list returns 0.
			if(this.getOccurrence(this.data.get(i)) > maxCount) {
				maxCount = this.getOccurrence(this.data.get(i));
				mod = this.data.get(i);		/// This way only the first occurrence is saved
			}
		}
		return mod;
	}
	
	/**
	* Returns the 'mediane' of this.data
	**/
	public float getMediane() {
		if(this.data.isEmpty()) {
			return 0;
		}
		ArrayList<Float> sorted = new ArrayList<Float>(this.data);
		Collections.sort(sorted);
		int middle = sorted.size() / 2;
		return sorted.size() % 2 == 1 ? sorted.get(middle) : (sorted.get(middle - 1) + sorted.get(middle)) / 2;
	}
	
	/**
	* Returns the first position of 'value' in this.data
	**/
	public int getPosition(float value) {		// Quick access outside
		return this.getPosition(value, false);
	}
	
	/**
	* Returns the position of 'value' in this.data
	* @param last If set to TRUE, returns the LAST occurrence of 'value' in this.data
	* If set to FALSE, returns the FIRST occurrence of 'value' in this.data
	**/
	public int getPosition(float value, boolean last) {
		int pos = -1;
		// Without 'last' the loop ends at the first match; with it the scan runs to the end and
		// the last match overwrites pos. -1 means not found.
		for(int i = 0 ; i < this.data.size() && ((pos == -1 && !last) || last) ; i++) {
			if(this.data.get(i) == value) {
				pos = i;
			}
		}
		return pos;
	}
	
	
}
