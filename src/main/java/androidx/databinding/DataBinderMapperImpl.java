package androidx.databinding;

/**
 * The merged mapper that DataBindingUtil creates; a data-binding build would generate it. It hands
 * on to the app's own com.android.amiloop.DataBinderMapperImpl.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.android.amiloop.DataBinderMapperImpl());
    }
}
