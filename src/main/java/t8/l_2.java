package t8;

public interface l_2 {

    Object b(a8.e_2 continuation);

    Object c();
}
