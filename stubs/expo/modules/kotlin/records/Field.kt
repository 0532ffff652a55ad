// Stand-in for expo-modules-core's @Field (npm source only): marks a Record field that a JS object
// key of the same name fills.
package expo.modules.kotlin.records

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
