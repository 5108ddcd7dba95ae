/*
 * Wraps another view and forwards every call to it unchanged.
 */
package unnamed;

final class ForwardViewAdapter<T> implements ForwardView<T> {
  private final ForwardView<T> view;

  ForwardViewAdapter(ForwardView<T> view) {
    this.view = view;
  }

  @Override
  public T view(T element) {
    return view.view(element);
  }
}
