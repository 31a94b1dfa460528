/*
 * Reads the common fields of a SAML 1 answer to an authorization query and takes its issue instant
 * as the issued time.
 */
package net.melrotec.edugain.base;

import java.io.Serializable;

import org.opensaml.SAMLResponse;

/**
 * The Class AuthorizationResponse.
 * 
 */
public class AuthorizationResponse extends Response implements Serializable{

    /** The config. */
    private Configurator config = Configurator.getInstance();

    /* (non-Javadoc)
     * @see net.melrotec.edugain.base.Response#fromSAML(org.opensaml.SAMLResponse)
     */
    public void fromSAML(SAMLResponse response)  {
        readSAMLResponse(response);
        // The issued time comes from the response itself, since no authentication statement is
        // read here.
        setIssued(response.getIssueInstant());
    }

    /* (non-Javadoc)
     * @see net.melrotec.edugain.base.Response#toSAML()
     */
    public SAMLResponse toSAML()  {
        return null;

    }
}
