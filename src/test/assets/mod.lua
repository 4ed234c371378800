-- a module for require: counts its loads
modLoads = (modLoads or 0) + 1
return { name = "mod" }
