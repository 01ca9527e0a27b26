// Stand-in for a generated protocol message (an outside library that no registry serves under
// this name).
package com.google.protobuf

class k_2
