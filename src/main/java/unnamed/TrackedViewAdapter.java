/*
 * Wraps another TrackedView and passes each view and track call straight through to it.
 */
package unnamed;

final class TrackedViewAdapter<T> implements TrackedView<T> {
  private final TrackedView<T> view;

  TrackedViewAdapter(TrackedView<T> view) {
    this.view = view;
  }

  @Override
  public T view(T element) {
    return view.view(element);
  }

  @Override
  public void track(T element) {
    view.track(element);
  }
}
