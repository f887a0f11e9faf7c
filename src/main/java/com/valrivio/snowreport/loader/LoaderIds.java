package com.valrivio.snowreport.loader;

public final class LoaderIds {
	
	//Private constructor here so no one can instantiate this static class
	private LoaderIds(){
		//Do nothing in the constructor
	}
	
	/**
	 * Ids must be unique among loaders sharing one LoaderManager. They are spaced by 100.
	 */
	public static final int FAVORITE_RESORTS_DETAILS_LOADER_ID = 100;
	public static final int NEARBY_RESORTS_LOADER = 200;
	public static final int SEARCH_RESORTS_LOADER = 300;
	public static final int DEFAULT_RESORTS_LOADER = 400;

}
