package support;

public final class ConstructorMarker {
   private ConstructorMarker() {
   }
}
