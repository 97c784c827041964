package crypto.ec.math;

public interface EcAlgebra {
}
