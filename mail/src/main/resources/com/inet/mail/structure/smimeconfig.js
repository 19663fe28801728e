// The configuration pages of the mail plugin: the item lists of certificates and keys use the
// generic item list of the remote GUI under the type name they give.
var ItemListCertificates = 'ItemList';
