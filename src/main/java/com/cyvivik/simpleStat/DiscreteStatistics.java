/*
 * Counts and locates string values in a list, finding the most and least frequent by recounting
 * each element with getOccurrence, so work grows with the square of the size. Objects.equals lets
 * null entries match like any value. Ties keep the first value met; an empty list gives "" from
 * both frequency methods.
 */
package com.cyvivik.simpleStat;

import java.util.ArrayList;
import java.util.Objects;

public class DiscreteStatistics {
	
	private ArrayList<String> data;

	public DiscreteStatistics() {
		this.data = new ArrayList<String>();
	}
	
	public DiscreteStatistics(ArrayList<String> d) {
		this.data = d;
	}
	
	public int getOccurrence(String value) {
		int occ = 0;
		for(int i = 0 ; i < this.data.size() ; i++) {
			if(Objects.equals(this.data.get(i), value)) {
				occ++;
			}
		}
		return occ;
	}
	
	public String getMostPresentValue() {
		int max = 0;
		String value = "";
		for(int i = 0 ; i < this.data.size() ; i++) {
			if(this.getOccurrence(this.data.get(i)) > max) {
				max = this.getOccurrence(this.data.get(i));
				value = this.data.get(i);
			}
		}
		return value;
	}
	
	public String getLeastPresentValue() {
		// Start above any possible count so the first element is always taken
		int min = this.data.size() + 1;
		String value = "";
		for(int i = 0 ; i < this.data.size() ; i++) {
			if(this.getOccurrence(this.data.get(i)) < min) {
				min = this.getOccurrence(this.data.get(i));
				value = this.data.get(i);
			}
		}
		return value;
	}
	
	public int getPosition(String value) {
		int pos = -1;
		// Stops once pos is set, so the first match is returned.
		for(int i = 0 ; i < this.data.size() && pos == -1 ; i++) {
			if(Objects.equals(this.data.get(i), value)) {
				pos = i;
			}
		}
		return pos;
	}
	
}
