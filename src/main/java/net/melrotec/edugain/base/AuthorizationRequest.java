/*
 * Holds the fields of an authorization query: who asks, for which action, on which resource, and
 * where to send it. toSAML turns them into a signed SAML 1 authorization decision query.
 * AuthorizationRequester posts that query to the home site. Only the subject handle, action,
 * resource, request ID and issued time go into the query; the other fields are carried alongside
 * it.
 */
package net.melrotec.edugain.base;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.melrotec.edugain.validation.SAMLSigner;
import net.melrotec.edugain.validation.ValidationException;

import org.opensaml.SAMLAction;
import org.opensaml.SAMLAuthorizationDecisionQuery;
import org.opensaml.SAMLException;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLRequest;
import org.opensaml.SAMLSubject;

/**
 * The Class AuthorizationRequest.
 */
public class AuthorizationRequest extends Request implements Serializable {

    /** The action. */
    protected String action;

    /** The attribute value list. */
    private List<String> attributeValueList;

    /** The recipient. */
    protected URI recipient;

    /**
     * This is the endpoint address AuthorizationRequester sends the SOAP query to, kept as a plain
     * string rather than a URI.
     */
    private String homeSite;
    private URI attributeAuthority;

    /** The subject handle. */
    protected String subjectHandle;

    /**
     * This starts as an empty list rather than null, until setPolicyReference replaces it with the
     * caller's list. The list is untyped, so nothing checks that its elements are URIs.
     */
    protected ArrayList policyReference=new ArrayList<URI>();

    /* (non-Javadoc)
     * @see net.melrotec.edugain.base.Request#setAction(java.lang.String)
     */
    public void setAction(String actn) {
        action=actn;
    }

    /* (non-Javadoc)
     * @see net.melrotec.edugain.base.Request#getAction()
     */
    public String getAction() {
        return action;
    }

    /* (non-Javadoc)
     * @see net.melrotec.edugain.base.Request#getAttributeValueList()
     */
    public List<String> getAttributeValueList() {
        return attributeValueList;
    }

    /* (non-Javadoc)
     * @see net.melrotec.edugain.base.Request#setRecipient(java.net.URI)
     */
    public void setRecipient(URI recip) {
        recipient=recip;
    }

    /* (non-Javadoc)
     * @see net.melrotec.edugain.base.Request#getRecipient()
     */
    public URI getRecipient() {
        return recipient;
    }

    /* (non-Javadoc)
     * @see net.melrotec.edugain.base.Request#setSubjectHandle(java.lang.String)
     */
    public void setSubjectHandle(String handle) {
        subjectHandle=handle;
    }

    /* (non-Javadoc)
     * @see net.melrotec.edugain.base.Request#getSubjectHandle()
     */
    public String getSubjectHandle() {
        return subjectHandle;
    }

    public void setPolicyReference(ArrayList polRef){
        policyReference=polRef;
    }

    public ArrayList getPolicyReference(){
        return policyReference;
    }

    /* (non-Javadoc)
     * @see net.melrotec.edugain.base.Request#fromSAML(org.opensaml.SAMLRequest)
     */
    public void fromSAML(SAMLRequest req) throws BaseException {

    }

    /* (non-Javadoc)
     * @see net.melrotec.edugain.base.Request#toSAML()
     */
    public SAMLRequest toSAML() throws BaseException {
        try {
            // The subject is named by its handle; the query asks for the one action on the resource.
            SAMLSubject subject = new SAMLSubject(new SAMLNameIdentifier(getSubjectHandle(), null, null), null, null, null);
            ArrayList<SAMLAction> actions = new ArrayList<SAMLAction>();
            // The action namespace is left null, so only the action string is sent, and the query
            // always carries exactly one action.
            actions.add(new SAMLAction(null, getAction()));
            // getResource() must be set, since its string form names the resource queried.
            SAMLAuthorizationDecisionQuery query = new SAMLAuthorizationDecisionQuery(subject,
                    getResource().toString(), actions, null);

            // The request ID and issued time go into the request header fields before signing.
            SAMLRequest request = new SAMLRequest(query, getRequestID(), getIssued());
            // A new signer is made on each call. Failure to create it and failure to sign both
            // arrive as ValidationException and are rethrown as BaseException.
            return (SAMLRequest) new SAMLSigner().sign(request);
        } catch (SAMLException ex) {
            throw new BaseException("SAML Exception caught: " + ex.getMessage());
        } catch (ValidationException ex) {
            throw new BaseException("eduGAINValException: " + ex.getMessage());
        }
    }

    public URI getAttributeAuthority() {
        return attributeAuthority;
    }

    public void setAttributeAuthority(URI attributeAuthority) {
        this.attributeAuthority = attributeAuthority;
    }

    public String getHomeSite() {
        return homeSite;
    }

    public void setHomeSite(String homeSite) {
        this.homeSite = homeSite;
    }

}
