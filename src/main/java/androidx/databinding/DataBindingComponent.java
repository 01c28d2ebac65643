package androidx.databinding;

/**
 * The component interface that a data-binding build generates in the app. This app's only binding
 * adapter (imageUrl) is static, so it declares nothing.
 */
public interface DataBindingComponent {
}
