/*
 * Holds one shared ASN.1 object identifier constant, built with Bouncy Castle.
 */
package crypto.oids;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface AlgorithmIds {
  ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier("1.2.250.1.223.101.256.1");
}
