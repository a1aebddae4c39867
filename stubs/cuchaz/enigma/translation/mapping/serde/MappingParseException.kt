// Stand-in for Enigma's exception of that name, which no reachable registry serves.
package cuchaz.enigma.translation.mapping.serde

class MappingParseException : Exception()
