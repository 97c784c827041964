// Stand-in for the DataBindingComponent interface that the data-binding compiler generates in an app build (no artifact holds it); this app declares no binding adapters, so it has no members.
package androidx.databinding;

public interface DataBindingComponent {
}
