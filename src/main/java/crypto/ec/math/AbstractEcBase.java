/*
 * Abstract class that implements EcAlgebra and adds no members of its own.
 */
package crypto.ec.math;

public abstract class AbstractEcBase implements EcAlgebra {

}
