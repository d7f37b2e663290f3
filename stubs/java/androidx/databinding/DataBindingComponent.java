// Stand-in for androidx.databinding (the data-binding runtime, not served): the component interface the
// generated bindings receive; this app's bindings use no binding-adapter instances, so it has no members.
package androidx.databinding;

public interface DataBindingComponent {
}
