// Stand-in for expo-modules-core's Record (npm source only): a class the host fills from a JS
// object, field by field.
package expo.modules.kotlin.records

interface Record
