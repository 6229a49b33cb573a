/*
 * Holds one position's rating and view figures, parsed from server text. Each setter parses its
 * string and keeps the previous value (zero at first) when the text is not a number. The overall
 * note is static, so every instance shares it.
 */
package com.dalririo.business;

/*
 * custDataset class
 */
public class custDataset {
	private float avgNote;
	private int nbPoller;
	private int posId;
	private int nbViews;
	private static float overAllNote;
	
	private static final String TAG = "custDataset";
	private static final boolean DEBUG_MODE = false;

	@Override
    public String toString()
    {
        return "";
    }
	
	public float getOverAllNote() {
		return overAllNote;
	}
	
	/**
	 * Writes the static field. For example, setting "4.5" on one position makes getOverAllNote
	 * return 4.5 on every instance, and text that is not a number leaves it unchanged.
	 */
	public void setOverAllNote(String globNote) {
		try {
			overAllNote = Float.parseFloat(globNote);
		} catch (NumberFormatException e) {
		}
	}

	public float getAvgNote() {
		return avgNote;
	}

	public void setAvgNote(String avgNote) {
		try {
			this.avgNote = Float.parseFloat(avgNote);
		} catch (NumberFormatException e) {
		}
	}

	public int getNbPoller() {
		return nbPoller;
	}

	public void setNbPoller(String nbPoller) {
		try {
			this.nbPoller = Integer.parseInt(nbPoller);
		} catch (NumberFormatException e) {
		}
	}

	public int getPosId() {
		return posId;
	}

	public void setPosId(String posId) {
		try {
			this.posId = Integer.parseInt(posId);
		} catch (NumberFormatException e) {
		}
	}

	public int getNbViews() {
		return nbViews;
	}

	public void setNbViews(String nbViews) {
		try {
			this.nbViews = Integer.parseInt(nbViews);
		} catch (NumberFormatException e) {
		}
	}
}
