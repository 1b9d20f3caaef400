// An example script: two variables, then a line printed back.
radius = 2
area = PI * radius^2;
print "done"
