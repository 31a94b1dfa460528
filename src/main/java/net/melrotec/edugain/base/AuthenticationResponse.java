/*
 * Translates an authentication answer between its own fields and a SAML 1 response. fromSAML reads
 * a received response: the subject handle, issued time and producer id come from the
 * authentication statement, released attributes from attribute statements, the validity window
 * from each assertion, and interface URIs from the status message. toSAML runs the other way. It
 * builds the status codes, assertions or interface message from the same fields, and signs each
 * assertion and then the whole response with one SAMLSigner. The fields written by one method are
 * the ones the other reads, so a response built here parses back into the same values.
 */
package net.melrotec.edugain.base;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.QName;

import net.melrotec.edugain.validation.SAMLSigner;
import net.melrotec.edugain.validation.ValidationException;

import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAttribute;
import org.opensaml.SAMLAttributeStatement;
import org.opensaml.SAMLAuthenticationStatement;
import org.opensaml.SAMLException;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLResponse;
import org.opensaml.SAMLStatement;
import org.opensaml.SAMLSubject;

/**
 * The Class AuthenticationResponse.
 */
public class AuthenticationResponse extends Response implements Serializable {

    /**
     * List  of attributes and their values that have been released.
     */
    private ArrayList<AttributeValues> attributeValueList;


    /**
     * An identifier or alias of the subject member, used to refer to the
     * subject member in sessions.
     */
    private String subjectHandle;

    /**
     * Instantiates a new authentication response.
     */
    public AuthenticationResponse() {
    }

    /**
     * Instantiates a new authentication response.
     *
     * @param inresponseto the inresponseto
     */
    public AuthenticationResponse(String inresponseto) {
        // Only InResponseTo is set here; the result, ids, times and all other fields stay unset
        // until their setters or fromSAML fill them.
        setInResponseTo(inresponseto);
    }

    /**
     * Gets the attribute value list.
     *
     * @return the attribute value list
     */
    public ArrayList<AttributeValues> getAttributeValueList() {
        return attributeValueList;
    }

    /**
     * Sets the attribute value list.
     *
     * @param values the new attribute value list
     */
    public void setAttributeValueList(ArrayList<AttributeValues> values) {
        this.attributeValueList = values;
    }

    /**
     * Gets the subject handle.
     *
     * @return the subject handle
     */
    public String getSubjectHandle() {
        return subjectHandle;
    }

    /**
     * Sets the subject handle.
     *
     * @param handle the new subject handle
     */
    public void setSubjectHandle(String handle) {
        this.subjectHandle = handle;
    }

    /**
     * From SAML.
     *
     * @param response the response
     */
    public void fromSAML(SAMLResponse response) {

        // ID, InResponseTo, consumer id and result are read as for every response.
        readSAMLResponse(response);

        // Assertions are read in order, and each one overwrites the fields set from the one
        // before, so with several assertions the last one carrying a value decides.
        Iterator assertionIter = response.getAssertions();

        while (assertionIter.hasNext()) {
            SAMLAssertion assertion = (SAMLAssertion) assertionIter.next();
            // A fresh list is made for each assertion. Attribute statements within one assertion
            // add to it, but an assertion with attribute statements replaces any list stored from
            // an earlier assertion. For the pair toSAML produces, authentication first and
            // attributes second, the list comes from the second assertion.
            ArrayList<AttributeValues> attributeValues = new ArrayList<AttributeValues>();
            if (assertion != null) {
                Iterator statementIter = assertion.getStatements();
                while (statementIter.hasNext()) {
                    SAMLStatement statement = (SAMLStatement) statementIter.next();

                    // Statements that are neither authentication nor attribute statements are
                    // skipped.
                    if (statement instanceof SAMLAuthenticationStatement) {
                        SAMLAuthenticationStatement authNStatement = (SAMLAuthenticationStatement) statement;
                        SAMLSubject subject = authNStatement.getSubject();
                        SAMLNameIdentifier identifier = subject.getNameIdentifier();
                        // The handle is the name identifier's name, the same value toSAML writes
                        // back as the identifier name.
                        setSubjectHandle(identifier.getName());

                        // The issued time comes from the authentication instant, not from the
                        // response's own issue instant.
                        setIssued(authNStatement.getAuthInstant());
                        try {
                            // the name qualifier is optional: without one the producer id stays
                            if (identifier.getNameQualifier() != null) {
                                setProducerId(new URI(identifier.getNameQualifier()));
                            }
                        } catch (URISyntaxException ex) {
                            // A qualifier that does not parse as a URI is printed and skipped,
                            // leaving the producer id as it was.
                            ex.printStackTrace();
                        }
                    } else {
                        if (statement instanceof SAMLAttributeStatement) {
                            SAMLAttributeStatement attrStatement = (SAMLAttributeStatement) statement;
                            Iterator attributes = attrStatement.getAttributes();

                            while (attributes.hasNext()) {
                                SAMLAttribute attr = (SAMLAttribute) attributes.next();
                                // One AttributeValues is made per SAML attribute, holding its
                                // namespace and every value filed under the attribute name.
                                AttributeValues atrvals = new AttributeValues();
                                atrvals.setAttributeNameSpace(attr.getNamespace());
                                Iterator vallist = attr.getValues();
                                while (vallist.hasNext()) {
                                    // Values are cast to String, so a value of another type throws
                                    // ClassCastException and ends the read.
                                    atrvals.addValue(attr.getName(), (String) vallist.next());
                                }
                                attributeValues.add(atrvals);
                            }
                            // This runs after each attribute statement with the same list object,
                            // so later statements in this assertion extend what is already stored.
                            setAttributeValueList(attributeValues);
                        }
                    }
                }
                // The validity window is copied from every non-null assertion, so the last
                // assertion's times are kept.
                setNotBefore(assertion.getNotBefore());
                setNotOnOrAfter(assertion.getNotOnOrAfter());
            }
        }


        // The status message, read as the result message, is also a space-separated list of
        // interface URIs.
        String message = response.getStatus().getMessage();
        if (message != null) {
            // The message is split on single spaces, so "urn:a urn:b" gives two entries, each
            // parsed into a URI. An entry that fails to parse is printed and dropped, so the list
            // can be shorter than the split.
            String[] interfaceList = message.split(" ");
            ArrayList<URI> interfaces = new ArrayList<URI>();
            for (int i = 0; i < interfaceList.length; i++) {
                try {
                    interfaces.add(new URI(interfaceList[i]));
                } catch (URISyntaxException ex) {
                    ex.printStackTrace();
                }
            }
            if (interfaces != null) {
                // The parsed list replaces any interface list already set.
                setInterfaces(interfaces);
            }
        }
    }

    /**
     * To SAML.
     *
     * @return the sAML response
     * @throws BaseException the base exception
     */
    public SAMLResponse toSAML() throws BaseException {

        // This stays null until the error branch, the accepted branch or the interface branch
        // builds it.
        SAMLResponse SAMLresponse = null;
        ArrayList<SAMLAssertion> asserts = new ArrayList<SAMLAssertion>();



        // This is cleared only for the three success results, and it picks between a bare status
        // response and one that carries assertions or interfaces.
        boolean inError = true;
        ArrayList<QName> results = new ArrayList<QName>();

        SAMLSigner signer = null;
        try {
            // The signer is made before anything else, so a failure to create it fails the call
            // even for error responses, which are signed as well.
            signer = new SAMLSigner();
        } catch (ValidationException ex) {
            throw new BaseException("Exception instantiating SAML signer: " + ex.getMessage());
        }

        // The result must already be set, else the BaseException below; the top-level code goes
        // first and the result is added after it as the subcode, the order fromSAML reads back.
        if (EDUGAIN_NAMESPACE_RESULT_ACCEPTED.equals(getResult()) || EDUGAIN_NAMESPACE_RESULT_CONNECT_TO.equals(getResult())|| EDUGAIN_NAMESPACE_RESULT_REDIRECT_USER_TO.equals(getResult())) {
            results.add(SAMLException.SUCCESS);
            inError = false;
        } else {
            // Faults are reported as responder errors, everything else as requester errors
            if (EDUGAIN_NAMESPACE_RESULT_FAULT.equals(getResult())) {
                // For example, a FAULT result gives the codes RESPONDER then FAULT, and an
                // unrecognised result gives REQUESTER then that result.
                results.add(SAMLException.RESPONDER);
            } else {
                results.add(SAMLException.REQUESTER);
            }
        }
        if (getResult() != null) {
            results.add(getResult());
            try {
                if (inError) {
                    // An error response carries only its ID and InResponseTo, each when set, plus
                    // the status: no assertions, issue instant or consumer id.
                    SAMLresponse = new SAMLResponse();
                    if (getResponseID() != null) {
                        SAMLresponse.setId(getResponseID());
                    }
                    if (getInResponseTo() != null) {
                        SAMLresponse.setInResponseTo(getInResponseTo());
                    }


                    SAMLresponse.setStatus(new SAMLException(results));
                } else {
                    // ACCEPTED builds signed assertions. CONNECT_TO and REDIRECT_USER_TO fall to
                    // the else branch, which sends the interface list instead.
                    if (getResult().equals(EDUGAIN_NAMESPACE_RESULT_ACCEPTED)) {

                        // The subject handle and producer id must be set. The producer id is both
                        // the name qualifier and the assertion issuer, and fromSAML reads the
                        // qualifier back as the producer id.
                        SAMLNameIdentifier identifier = new SAMLNameIdentifier(getSubjectHandle(), getProducerId().toString(), null);
                        SAMLSubject subject = new SAMLSubject(identifier, null, null, null);
                        ArrayList<SAMLAuthenticationStatement> authNStatementCollection = new ArrayList<SAMLAuthenticationStatement>();


                        // The issued time becomes the authentication instant, the value fromSAML
                        // reads back into setIssued.
                        authNStatementCollection.add(new SAMLAuthenticationStatement(
                                subject,
                                getIssued(),
                                null, null, null));

                        SAMLAssertion authNAssert = new SAMLAssertion(getProducerId().toString(),
                                getNotBefore(),
                                getNotOnOrAfter(),
                                null, null,
                                authNStatementCollection);

                        try {
                            // The authentication assertion is signed on its own and added first,
                            // so it comes before the attribute assertion in the response.
                            SAMLAssertion signedAssertion = (SAMLAssertion) signer.sign(authNAssert);
                            asserts.add(signedAssertion);
                        } catch (ValidationException ex) {
                            throw new BaseException("Exception instantiating SAML signer: " + ex.getMessage());
                        }


                        // A null list means no attribute assertion is built, leaving the response
                        // with only the authentication assertion.
                        ArrayList<AttributeValues> list = getAttributeValueList();
                        if (list != null) {
                            ArrayList<SAMLAttributeStatement> attrStatementCollection = new ArrayList<SAMLAttributeStatement>();
                            for (int i = 0; i < list.size(); i++) {
                                ArrayList<SAMLAttribute> attrs = new ArrayList<SAMLAttribute>();
                                // Each AttributeValues entry becomes its own statement holding one
                                // attribute with that entry's name, namespace and values. A list
                                // of three entries, for example, gives three statements in one
                                // assertion.
                                attrs.add(new SAMLAttribute(list.get(i).getAttributeName(),
                                        list.get(i).getAttributeNameSpace(), null,
                                        0L, list.get(i).getAttributeValue()));
                               
                                try {
                                    // Each statement gets its own copy of the subject, so no
                                    // subject object is shared between statements or with the
                                    // authentication statement.
                                    attrStatementCollection.add(new SAMLAttributeStatement((SAMLSubject) subject.clone(), attrs));
                                } catch (SAMLException ex) {
                                    throw new BaseException("SAML Exception caught: " + ex.getMessage());
                                } catch (CloneNotSupportedException ex) {
                                    throw new BaseException("Clone not supported: " + ex.getMessage());
                                }
                            }

                            // The attribute assertion uses the same issuer and validity window as
                            // the authentication assertion.
                            SAMLAssertion attrAssert = new SAMLAssertion(getProducerId().toString(),
                                    getNotBefore(),
                                    getNotOnOrAfter(),
                                    null, null, attrStatementCollection);

                            try {
                                SAMLAssertion signedAttrAssert = (SAMLAssertion) signer.sign(attrAssert);
                                asserts.add(signedAttrAssert);
                            } catch (ValidationException ex) {
                                throw new BaseException("eduGAINValException: " + ex.getMessage());
                            }
                        }

                        // The accepted response holds the signed assertions, the SUCCESS and
                        // ACCEPTED codes, and the consumer id as recipient, which must be set.
                        SAMLresponse = new SAMLResponse(getResponseID(), getIssued(), getInResponseTo(),
                                getConsumerId().toString(), asserts, new SAMLException(results));
                    } else {
                        // Interfaces are joined, each followed by a space, and then trimmed, so
                        // [urn:a, urn:b] gives "urn:a urn:b", which fromSAML splits back.
                        // setInterfaces must have been called before this point.
                        String interfaces = "";
                        for(int i =0;i<getInterfaces().size();i++){
                          interfaces +=getInterfaces().get(i)+" ";

                        }

                        // No assertions are sent here; the interface list travels as the status
                        // message beside the SUCCESS code and the result code.
                        SAMLresponse = new SAMLResponse(getResponseID(), getIssued(), getInResponseTo(),
                                getConsumerId().toString(), null, new SAMLException(results, interfaces.trim()));
                    }

                }

            } catch (SAMLException ex) {
                throw new BaseException("SAML Exception caught: " + ex.getMessage());
            }


           
            try {
                // The whole response is signed last, after its assertions were signed one by one;
                // error responses are signed too.
                return (SAMLResponse) signer.sign(SAMLresponse);
            } catch (ValidationException ex) {
                throw new BaseException("eduGAINValException: " + ex.getMessage());
            }

          
        } else {
            // This is reached only when getResult() is null.
            throw new BaseException("No results found. Please call setResult() before translating to SAML");
        }

       
    }
}
