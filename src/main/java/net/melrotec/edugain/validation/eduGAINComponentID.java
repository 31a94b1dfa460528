package net.melrotec.edugain.validation;

import java.util.ArrayList;

import org.opensaml.common.SignableSAMLObject;
import org.opensaml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml2.metadata.EntityDescriptor;

/**
 * Maps the SAML names of a metadata root to eduGAIN ones: the entityIDs of its entities are
 * component IDs and the Name of an EntitiesDescriptor is the federation. The checks throw
 * ValidationException naming what they found.
 */
public class eduGAINComponentID {

	/** The Name of the EntitiesDescriptor, or null. */
	private String federationName;

	/** The entityIDs of the entities of the root. */
	private ArrayList<String> entityIDs = new ArrayList<String>();

	/**
	 * @param root an md:EntitiesDescriptor or md:EntityDescriptor
	 * @throws ValidationException when the root is neither
	 */
	public eduGAINComponentID(SignableSAMLObject root) throws ValidationException {
		if (root instanceof EntitiesDescriptor) {
			federationName = ((EntitiesDescriptor) root).getName();
			for (EntityDescriptor entity : ((EntitiesDescriptor) root).getEntityDescriptors()) {
				entityIDs.add(entity.getEntityID());
			}
		} else if (root instanceof EntityDescriptor) {
			entityIDs.add(((EntityDescriptor) root).getEntityID());
		} else {
			throw new ValidationException("metadata root is neither an EntitiesDescriptor nor an EntityDescriptor");
		}
	}

	/**
	 * Every entity, and the federation Name where present, belongs to the given federation.
	 */
	public void checkFederationName(String fed) throws ValidationException {
		if (federationName != null && !federationName.equals(fed)) {
			throw new ValidationException("metadata of federation '" + federationName + "' where '" + fed + "' was asked for");
		}
		for (String id : entityIDs) {
			if (!new ComponentID(id).getFederation().equals(fed)) {
				throw new ValidationException("entity '" + id + "' does not belong to federation '" + fed + "'");
			}
		}
	}

	/**
	 * Every entity names a federation.
	 */
	public void checkFederationName() throws ValidationException {
		for (String id : entityIDs) {
			if (new ComponentID(id).getFederation().isEmpty()) {
				throw new ValidationException("entity '" + id + "' names no federation");
			}
		}
	}

	/**
	 * The name part of every entity is the given name.
	 */
	public void checkEntityName(String name) throws ValidationException {
		for (String id : entityIDs) {
			if (!new ComponentID(id).getName().equals(name)) {
				throw new ValidationException("entity '" + id + "' is not named '" + name + "'");
			}
		}
	}

	/**
	 * Every entity has a name part.
	 */
	public void checkEntityName() throws ValidationException {
		for (String id : entityIDs) {
			if (new ComponentID(id).getName().isEmpty()) {
				throw new ValidationException("entity '" + id + "' has no name");
			}
		}
	}
}
