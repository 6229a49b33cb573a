package com.cyvivik.feedget.imageloader;

/**
 * Per-request display settings, created through Builder. Fields cannot change after construction.
 */
public class KTDisplayImageOption {

	/** Stub image will be displayed in ImageView while image is loading */
	final int stubImage;

	/** Indicates whether loaded image will be cached in memory */
	final boolean cacheInMemory;

	/** Indicates whether loaded image will be cached on disc */
	final boolean cacheOnDisc;

	private KTDisplayImageOption(Builder builder) {
		stubImage = builder.stubImage;
		cacheInMemory = builder.cacheInMemory;
		cacheOnDisc = builder.cacheOnDisc;
	}

	public static KTDisplayImageOption createDefault() {
		return new Builder().build();
	}

	boolean isShowStubImage() {
		// -1 is the Builder's "no stub" value, so a resource id of -1 can never be shown as a
		// stub.
		return stubImage != -1;
	}

	int getStubImage() {
		return stubImage;
	}

	boolean isCacheInMemory() {
		return cacheInMemory;
	}

	boolean isCacheOnDisc() {
		return cacheOnDisc;
	}

	public static class Builder {
		/**
		 * By default there is no stub and no memory or disc caching.
		 */
		int stubImage = -1;
		boolean cacheInMemory = false;
		boolean cacheOnDisc = false;

		public Builder showStubImage(int stubImageRes) {
			stubImage = stubImageRes;
			return this;
		}

		public Builder cacheInMemory() {
			cacheInMemory = true;
			return this;
		}

		public Builder cacheOnDisc() {
			cacheOnDisc = true;
			return this;
		}

		public KTDisplayImageOption build() {
			return new KTDisplayImageOption(this);
		}
	}

	/**
	 * Gives the same settings as createDefault, with every option off.
	 */
	public static KTDisplayImageOption createSimple() {
		return new Builder().build();
	}

}
