package t8;

public interface m_2 {

    Object d(Object element);

    boolean a(Throwable cause);
}
