package app.transform

/** What a Transformer is given. */
class TransformInput

/** What a Transformer gives back. */
class TransformResult
