/*
 * Models an expression as a label plus operand expressions, with Literal as the leaf holding a raw
 * value. serialize walks the tree depth first into nested Object arrays: the label comes first,
 * then each operand is added either as its evaluated value, when it is Evaluable, or as its own
 * nested array. toString renders the same shape as bracketed text. equals and hashCode both rest
 * on the label and a deep comparison of the operands.
 */
package app.expression;

import androidx.annotation.NonNull;

import com.mapbox.mapboxsdk.style.layers.PropertyValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Expression {
  private final String label = null;
  private final Expression[] operands = null;

  private interface Evaluable {
    Object evaluate();
  }

  /**
   * Package-private, so instances come from this package or from subclasses such as Literal.
   */
  Expression() {
  }

  @NonNull
  public Object[] serialize() {
    List<Object> serialized = new ArrayList<>();
    serialized.add(label);
    if (operands != null) {
      for (Expression operand : operands) {
        // Evaluable operands are inlined as their raw value, so a Literal operand holding 5 adds 5
        // here rather than a nested literal array.
        if (operand instanceof Evaluable) {
          serialized.add(((Evaluable) operand).evaluate());
        } else {
          serialized.add(operand.serialize());
        }
      }
    }
    return serialized.toArray();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof Expression)) {
      return false;
    }

    Expression that = (Expression) o;

    if (label != null ? !label.equals(that.label) : that.label != null) {
      return false;
    }
    // deepEquals recurses into the operand arrays and calls each operand's equals, so nested trees
    // compare by content.
    return Arrays.deepEquals(operands, that.operands);

  }

  @Override
  public int hashCode() {
    int result = label != null ? label.hashCode() : 0;
    result = 31 * result + Arrays.hashCode(operands);
    return result;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[\"").append(label).append("\"");
    if (operands != null) {
      for (Expression operand : operands) {
        sb.append(", ");
        if (operand instanceof Literal) {
          // Literal should be printed with quotes
          Object value = ((Literal) operand).evaluate();
          if (value instanceof String) {
            sb.append("\"").append(value).append("\"");
          } else {
            sb.append(value);
          }
        } else {
          sb.append(operand.toString());
        }
      }
    }
    sb.append("]");
    return sb.toString();
  }

  /**
   * Expression that evaluates and returns its literal value.
   */
  public static class Literal extends Expression implements Evaluable {
    protected Object value;

    /**
     * Evaluate a literal value
     *
     * @return value
     */
    @Override
    public Object evaluate() {
      // A PropertyValue is rejected outright, and a nested Literal is unwrapped recursively, so a
      // Literal wrapping a Literal of 3 evaluates to 3.
      if (value instanceof PropertyValue) {
        throw new IllegalArgumentException("PropertyValue are not allowed as an expression literal, use value instead.");
      } else if (value instanceof Literal) {
        return ((Literal) value).evaluate();
      }
      return value;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }

      // Requires the exact same runtime class, and then the base label and operands must match
      // before the values are compared.
      if (o == null || getClass() != o.getClass()) {
        return false;
      }

      if (!super.equals(o)) {
        return false;
      }

      Literal literal = (Literal) o;

      return value != null ? value.equals(literal.value) : literal.value == null;
    }

    @Override
    public int hashCode() {
      int result = super.hashCode();
      result = 31 * result + (value != null ? value.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      // String literal should be printed with quotes
      if (value instanceof String) {
        return "\"" + value + "\"";
      }
      return value.toString();
    }

    @NonNull
    @Override
    public Object[] serialize() {
      // Serialized directly, a Literal becomes a two-element array, so value 5 gives {"literal",
      // 5}; as an operand, the base serialize uses evaluate instead.
      return new Object[]{
        "literal",
        value
      };
    }
  }
}
