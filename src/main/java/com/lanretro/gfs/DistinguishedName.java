package com.lanretro.gfs;

import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * <code>DistinguishedName</code> encapsulates a Bouncy Castle X.509 name object and provides
 * member functions not provided by Bouncy Castle.
 * <p>
 * Names are compared by testing whether the attribute set of one name contains all attributes
 * of the other.
 */
public class DistinguishedName {

    /**
     * null means no attributes; every name covers a null name, and a null name covers only names
     * without attributes.
     */
    private X500Name name = null;

    /**
     * This constructor creates an empty object not having any attributes set.
     */
    public DistinguishedName() {
        name = null;
    }


    /**
     * Constructs this object from an X.500 name.
     * @param org <code>X500Name</code> from which a DistinguishedName object is created.
     */
    public DistinguishedName(X500Name org) {
        setName(org);
    }


    /**
     * Sets the state of this <code>DistinguishedName</code> object from another object.
     * @param org object with which this object will be filled.
     */
    public void copyFrom(DistinguishedName org) {
        if (this == org) {
            return;
        }

        this.clear();
        setName(org.name);
    }


    /**
     * This methods appends the organisation field of this object.
     * @param org organisation name to be added to this object.
     */
    public void addOrganization(String org) {
        RDN newRdn = new RDN(BCStyle.O, BCStyle.INSTANCE.stringToValue(BCStyle.O, org));
        appendRdn(newRdn);
    }


    /**
     * This methods appends the organisational unit field of this object.
     * @param org organisational unit to be added to the distinguished name.
     */
    public void addOrganizationalUnit(String org) {
        RDN newRdn = new RDN(BCStyle.OU, BCStyle.INSTANCE.stringToValue(BCStyle.OU, org));
        appendRdn(newRdn);
    }


    /**
     * This methods appends the common name of this object.
     * @param cn common name to be used by this object.
     */
    public void addCommonName(String cn) {
        RDN newRdn = new RDN(BCStyle.CN, BCStyle.INSTANCE.stringToValue(BCStyle.CN, cn));
        appendRdn(newRdn);
    }


    /**
     * Returns the distinguished name as String.
     * @return the distinguished name.
     */
    public String getDnString() {
        return name == null ? "" : name.toString();
    }


    /**
     * Tests whether or not the argument's attributes are contained in this object's.
     * @param subject the <code>DistinguishedName</code> that will be tested.
     * @return true if all of the argument's fields exist in this object.
     */
    public boolean covers(DistinguishedName subject) {
        // Compared as sets of type=value strings: attribute order, RDN grouping and duplicates are
        // ignored, and values must match exactly as strings, case included.
        return toAttributeSet(name).containsAll(toAttributeSet(subject.name));
    }


    private Set<String> toAttributeSet(X500Name name) {
        Set<String> set = new HashSet<String>();
        if (name != null) {
            //split the name into RDNs
            RDN[] rdns = name.getRDNs();
            for (RDN rdn : rdns) {
                AttributeTypeAndValue[] attrs = rdn.getTypesAndValues();

                for (AttributeTypeAndValue attr : attrs) {
                    String attribute = attr.getType() + "=" + attr.getValue();
                    set.add(attribute);
                }
            }
        }
        return set;
    }

    /**
     * This method sets all fields in this <code>DistinguishedName</code> object to be empty.
     */
    public void clear() {
        name = null;
    }


    private void setName(X500Name org) {
        clear();
        // Rebuilt with BCStyle so names from certificates and from the add methods share one
        // style.
        name = org == null ? null : new X500Name(BCStyle.INSTANCE, org);
    }


    private void appendRdn(RDN rdn) {
        // X500Name cannot be changed, so appending copies the RDNs into an array one longer and
        // builds a new name. Each add method appends one single-valued RDN at the end.
        RDN[] newRdns = null;

        if (name == null) {
            newRdns = new RDN[1];
        } else {
            RDN[] oldRdns = name.getRDNs();
            newRdns = new RDN[oldRdns.length + 1];
            for (int i = 0; i != oldRdns.length; i++){
                newRdns[i] = oldRdns[i];
            }
        }
        newRdns[newRdns.length - 1] = rdn;
        clear();
        name = new X500Name(BCStyle.INSTANCE, newRdns);
    }
}
