package net.melrotec.edugain.meta.metadata;

import java.util.ArrayList;

/**
 * The metadata of one federation: its name and its bridging elements.
 */
public class FederationMetaData {

	/** The federation name. */
	private String fedName;

	/** The bridging elements of the federation. */
	private ArrayList<BEMetaData> beMetaDataList = new ArrayList<BEMetaData>();

	public String getFedName() {
		return fedName;
	}

	public void setFedName(String fedName) {
		this.fedName = fedName;
	}

	public ArrayList<BEMetaData> getBeMetaDataList() {
		return beMetaDataList;
	}
}
