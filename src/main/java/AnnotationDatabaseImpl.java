/*
 * Records, for a Guice-style annotation database, where @Inject appears in the app's classes.
 * Fields are recorded by name and constructors by signature string, each under its declaring
 * class, and both are nested under the annotation's class name. A separate set lists every class
 * holding an injection point, and another lists the types that may be bound. Each fill method only
 * adds to the collection it is handed and returns nothing, so the caller owns the collections and
 * decides the call order.
 */
import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

public class AnnotationDatabaseImpl extends AnnotationDatabase {
    @Override
    public void fillAnnotationClassesAndFieldsNames(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToFieldSet) {
        // Inject is the only annotation this database records.
        String annotationClassName = "com.google.inject.Inject";

        // Get-or-create keeps anything already stored under the Inject key; the later put for a
        // class replaces any set stored for that class rather than merging with it.
        Map<String, Set<String>> mapClassWithInjectionNameToFieldSet = mapAnnotationToMapClassWithInjectionNameToFieldSet.get(annotationClassName);
        if (mapClassWithInjectionNameToFieldSet == null) {
            mapClassWithInjectionNameToFieldSet = new HashMap<>();
            mapAnnotationToMapClassWithInjectionNameToFieldSet.put(annotationClassName, mapClassWithInjectionNameToFieldSet);
        }
        Set<String> fieldNameSet;

            // ContactContentEditor has exactly one injected field, pushGateway.
            fieldNameSet = new HashSet<>();
            fieldNameSet.add("pushGateway");
            mapClassWithInjectionNameToFieldSet.put("com.ixretec.android.alarm.edit.ContactContentEditor", fieldNameSet);
    }

    /**
     * No injected methods are recorded, so this leaves the map untouched and does not even create
     * the Inject key.
     */
    @Override
    public void fillAnnotationClassesAndMethods(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToMethodsSet) {
    }

    @Override
    public void fillAnnotationClassesAndConstructors(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToConstructorsSet) {
        String annotationClassName = "com.google.inject.Inject";

        // Same get-or-create step as for fields, so existing Inject entries from elsewhere
        // survive.
        Map<String, Set<String>> mapClassWithInjectionNameToConstructorSet = mapAnnotationToMapClassWithInjectionNameToConstructorsSet.get(annotationClassName);
        if (mapClassWithInjectionNameToConstructorSet == null) {
            mapClassWithInjectionNameToConstructorSet = new HashMap<>();
            mapAnnotationToMapClassWithInjectionNameToConstructorsSet.put(annotationClassName, mapClassWithInjectionNameToConstructorSet);
        }
        Set<String> constructorSet;

            constructorSet = new HashSet<>();
            // Signatures are "<init>" followed by each fully qualified parameter type, every one
            // preceded by a colon, so this constructor takes one Application; a bare "<init>"
            // names a no-argument constructor.
            constructorSet.add("<init>:android.app.Application");
            mapClassWithInjectionNameToConstructorSet.put("com.ixretec.android.analytics.AnalyticsServiceImpl", constructorSet);

            constructorSet = new HashSet<>();
            constructorSet.add("<init>:com.ixretec.android.user.WakeMeUser");
            mapClassWithInjectionNameToConstructorSet.put("com.ixretec.android.content.ContentManagerImpl", constructorSet);

            constructorSet = new HashSet<>();
            constructorSet.add("<init>");
            mapClassWithInjectionNameToConstructorSet.put("com.ixretec.android.push.PushGatewayImpl", constructorSet);

            constructorSet = new HashSet<>();
            constructorSet.add("<init>:android.content.Context:java.util.Map");
            mapClassWithInjectionNameToConstructorSet.put("com.ixretec.android.push.PushHandler", constructorSet);

            constructorSet = new HashSet<>();
            constructorSet.add("<init>");
            mapClassWithInjectionNameToConstructorSet.put("com.ixretec.android.user.LikeContentServiceImpl", constructorSet);

            constructorSet = new HashSet<>();
            // Three parameters in declaration order, which makes the string
            // "<init>:PushGateway:LikeContentService:AnalyticsService" written with full package
            // names.
            constructorSet.add("<init>:com.ixretec.android.push.PushGateway:com.ixretec.android.user.LikeContentService:com.ixretec.android.analytics.AnalyticsService");
            mapClassWithInjectionNameToConstructorSet.put("com.ixretec.android.user.WakeMeUserImpl", constructorSet);
    }

    @Override
    public void fillClassesContainingInjectionPointSet(HashSet<String> classesContainingInjectionPointsSet) {
          classesContainingInjectionPointsSet.add("com.ixretec.android.alarm.edit.ContactContentEditor");
          classesContainingInjectionPointsSet.add("com.ixretec.android.analytics.AnalyticsServiceImpl");
          classesContainingInjectionPointsSet.add("com.ixretec.android.content.ContentManagerImpl");
          classesContainingInjectionPointsSet.add("com.ixretec.android.push.PushGatewayImpl");
          classesContainingInjectionPointsSet.add("com.ixretec.android.push.PushHandler");
          classesContainingInjectionPointsSet.add("com.ixretec.android.user.LikeContentServiceImpl");
          classesContainingInjectionPointsSet.add("com.ixretec.android.user.WakeMeUserImpl");
    }

    @Override
    public void fillBindableClasses(HashSet<String> injectedClasses) {
        injectedClasses.add("com.ixretec.android.user.WakeMeUser");
        injectedClasses.add("android.content.Context");
        injectedClasses.add("android.app.Application");
        injectedClasses.add("com.ixretec.android.user.LikeContentService");
        injectedClasses.add("com.ixretec.android.analytics.AnalyticsService");
        injectedClasses.add("java.util.Map");
        injectedClasses.add("com.ixretec.android.push.PushGateway");

        // The FragmentManager types are added only when FragmentUtil.hasNative or hasSupport is
        // true, and each flag is checked on its own.
        if(FragmentUtil.hasNative)
            injectedClasses.add("android.app.FragmentManager");
        if(FragmentUtil.hasSupport)
            injectedClasses.add("android.support.v4.app.FragmentManager");
    }

}
