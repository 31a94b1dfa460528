package net.melrotec.edugain.meta.metadata;

import java.util.ArrayList;

/**
 * The metadata of one bridging element: its component ID, the interfaces it offers and its home
 * locator patterns. An interface it does not offer is null.
 */
public class BEMetaData {

	/** The component ID (the entityID of its EntityDescriptor). */
	private String componentID;

	/** The identity provider interface. */
	private IDPInterface idpInterface;

	/** The attribute authority interface. */
	private AAInterface aaInterface;

	/** The service provider interface. */
	private SPInterface spInterface;

	/** The online CA interface. */
	private CAInterface caInterface;

	/** The home locator patterns. */
	private ArrayList<HLPattern> hlPatterns = new ArrayList<HLPattern>();

	public String getComponentID() {
		return componentID;
	}

	public void setComponentID(String componentID) {
		this.componentID = componentID;
	}

	public IDPInterface getIDPInterface() {
		return idpInterface;
	}

	public void setIDPInterface(IDPInterface idpInterface) {
		this.idpInterface = idpInterface;
	}

	public AAInterface getAAInterface() {
		return aaInterface;
	}

	public void setAAInterface(AAInterface aaInterface) {
		this.aaInterface = aaInterface;
	}

	public SPInterface getSPInterface() {
		return spInterface;
	}

	public void setSPInterface(SPInterface spInterface) {
		this.spInterface = spInterface;
	}

	public CAInterface getCAInterface() {
		return caInterface;
	}

	public void setCAInterface(CAInterface caInterface) {
		this.caInterface = caInterface;
	}

	public ArrayList<HLPattern> getHLPatterns() {
		return hlPatterns;
	}
}
